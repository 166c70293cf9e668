/*
 * The types TaskRunner works with.
 */
package unnamed

import kotlinx.coroutines.Job

class ValueRef(val value: Any?)

class ActiveSession

interface Task {
    val handle: Job

    suspend fun runToCompletion()
}

object SessionSupport {
    fun prepare(handle: Job) {
        // start() begins a lazily created job; on a job that has already started or finished it
        // does nothing and returns false.
        handle.start()
    }
}

interface TaskDispatcher {
    fun registry(): MutableCollection<ReleaseToken>
}

class ReleaseToken
