package result

import java.io.Serializable

/** Hands a result code and its value on to a receiver. */
class ResultHolder(val receiver: Receiver) {
    fun interface Receiver {
        fun deliver(code: Int, value: Serializable)
    }
}
