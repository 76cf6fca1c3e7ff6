/*
 * Lazily yields source.seed() and then source.step of each previous value until one is null, which
 * ends iteration. Values are computed on demand in hasNext or next, and step is never called after
 * null.
 */
package app.sequence

import app.common.GeneratorSource

class GeneratorIterator(val source: GeneratorSource) : Iterator<Any> {
    // -2: seed not read yet, -1: next value not computed, 0: exhausted, 1: value ready
    var state = -2
    var value: Any? = null

    fun computeNext() {
        value = if (state == -2) source.seed() else source.step(value!!)
        state = if (value == null) 0 else 1
    }

    override fun hasNext(): Boolean {
        if (state < 0) computeNext()
        return state == 1
    }

    override fun next(): Any {
        if (state < 0) computeNext()
        if (state == 0) throw NoSuchElementException()
        val result = value as Any
        state = -1
        return result
    }
}
