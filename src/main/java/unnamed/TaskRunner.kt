/*
 * Runs the task to completion, first calling SessionSupport.prepare on its handle when scope holds
 * an active session, then removes the release token from the dispatcher's registry.
 */
package unnamed

class TaskRunner(
    private val scope: ValueRef,
    private val task: Task,
    private val dispatcher: TaskDispatcher,
    private val releaseToken: ReleaseToken,
) {
    suspend fun run() {
        val session = scope.value as ActiveSession?
        if (session != null) {
            SessionSupport.prepare(task.handle)
        }
        try {
            task.runToCompletion()
        } finally {
            // release the token however the task ends
            dispatcher.registry().remove(releaseToken)
        }
    }
}
