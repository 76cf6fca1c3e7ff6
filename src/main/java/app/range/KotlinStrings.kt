/*
 * Small string helpers for callers that refer to the file by the JVM name KotlinStrings. split
 * cuts text at any of the given single characters by feeding a MatchSource to MatchRangeIterator
 * and taking the substring of each range it yields. The other three functions pass straight to the
 * Kotlin standard library.
 */
@file:JvmName("KotlinStrings")

package app.range

/** The text between the delimiters, in order; an empty text gives one empty piece. */
fun split(text: CharSequence, delimiters: CharArray): List<String> {
    val source = object : MatchSource {
        override val input = text
        override val startIndex = 0
        override val limit = 0

        override fun matcher(input: CharSequence, from: Int): Pair<Int, Int>? {
            val index = input.indexOfAny(delimiters, from)
            // Every delimiter is one character, so each match has length 1; no further delimiter
            // ends the search.
            return if (index < 0) null else index to 1
        }
    }
    return MatchRangeIterator(source).asSequence().map { text.substring(it) }.toList()
}

fun startsWith(s: String, prefix: String): Boolean = s.startsWith(prefix)

fun endsWith(s: String, ignoreCase: Boolean, suffix: String): Boolean = s.endsWith(suffix, ignoreCase)

fun contains(s: CharSequence, ignoreCase: Boolean, other: CharSequence): Boolean = s.contains(other, ignoreCase)
