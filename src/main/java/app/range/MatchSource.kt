package app.range

/** Text to cut at matches: where the search starts, how many pieces at most (0: no limit), and the next match from an index. */
interface MatchSource {
    val input: CharSequence
    val startIndex: Int
    val limit: Int

    /** The index and length of the next match at or after [from], or null. */
    fun matcher(input: CharSequence, from: Int): Pair<Int, Int>?
}
