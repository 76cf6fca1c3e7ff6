/*
 * Yields the index ranges of input that lie between matches of source.matcher, starting at
 * startIndex, with the last range running to the end of input. hasNext and next share state and
 * nextItem, so calcNext runs once per element and next resets state for the following range.
 */
package app.range

class MatchRangeIterator(val source: MatchSource) : Iterator<IntRange> {
    var nextStart = source.startIndex.coerceIn(0, source.input.length)
    var searchEnd = nextStart
    // -1: next range not computed, 0: exhausted, 1: range ready
    var state = -1
    var nextItem: IntRange? = null
    var matchCount = 0

    fun calcNext() {
        val start = nextStart
        if (start < 0) {
            state = 0
            nextItem = null
            return
        }

        val limit = source.limit
        // With a positive limit n, the n-th range is the rest of input, so at most n ranges are
        // returned; a start past the end, left by an empty match, also takes the rest.
        if (limit > 0 && ++matchCount >= limit || start > source.input.length) {
            nextItem = searchEnd..source.input.lastIndex
            nextStart = -1
            state = 1
            return
        }

        val match = source.matcher(source.input, nextStart)
        if (match == null) {
            nextItem = searchEnd..source.input.lastIndex
            nextStart = -1
        } else {
            val (index, length) = match
            nextItem = searchEnd until index
            // an empty match must still advance the search position
            nextStart = if (length == 0) index + length + 1 else index + length
            searchEnd = index + length
        }
        state = 1
    }

    override fun hasNext(): Boolean {
        if (state == -1) calcNext()
        return state == 1
    }

    override fun next(): IntRange {
        if (state == -1) calcNext()
        if (state == 0) throw NoSuchElementException()
        val result = nextItem as IntRange
        nextItem = null
        state = -1
        return result
    }
}
