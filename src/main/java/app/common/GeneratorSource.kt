package app.common

/** The first value of a sequence and the step to each next one; null ends it. */
interface GeneratorSource {
    fun seed(): Any?

    fun step(value: Any): Any?
}
