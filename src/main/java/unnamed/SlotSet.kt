/*
 * The set SlotCollector scans (a control byte below 128 marks a used slot) and its lazy iterator.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.createCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class SlotSet(val metadata: LongArray, val elements: Array<Any?>)

class SetWrapper(val set: SlotSet) : Iterable<Any?> {
    override fun iterator() = SetIterator(this)
}

interface YieldScope {
    suspend fun yieldValue(value: Any?)
}

// runs SlotCollector as a coroutine that pauses at each element
class SetIterator(wrapper: SetWrapper) : Iterator<Any?>, YieldScope {
    var current = -1
    private var value: Any? = null
    private var ready = false
    private var step: Continuation<Unit>? = suspend { SlotCollector(wrapper, this).collect(this) }
        .createCoroutine(Continuation(EmptyCoroutineContext) { it.getOrThrow() })

    override suspend fun yieldValue(value: Any?) = suspendCoroutine {
        this.value = value
        ready = true
        step = it
    }

    override fun hasNext(): Boolean {
        if (!ready) step?.also { step = null }?.resume(Unit)
        return ready
    }

    override fun next(): Any? {
        if (!hasNext()) throw NoSuchElementException()
        ready = false
        return value
    }
}
