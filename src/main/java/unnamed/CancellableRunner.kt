/*
 * Reruns the block against the event scope while state stays active, awaiting all-up on the final
 * pass after each round. A cancellation propagates only once state is inactive.
 */
package unnamed

import java.util.concurrent.CancellationException

class CancellableRunner(
    private val state: RunContext,
    private val block: ScopeBlock
) {
    suspend fun run(events: EventScope) {
        while (ContextChecks.isActive(state)) {
            try {
                block.execute(events)
                Suspending.awaitAllUp(events, EventPass.Final)
            } catch (e: CancellationException) {
                if (!ContextChecks.isActive(state)) {
                    throw e
                }
                // the block was cancelled while [state] is still active: wait before the next round
                Suspending.awaitAllUp(events, EventPass.Final)
            }
        }
    }
}
