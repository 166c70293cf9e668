/*
 * Plain JUnit tests, with no activity, of three support classes: CancellableRunner's retries on
 * cancellation, SlotCollector's scan as driven by SetIterator, and TaskRunner's session check with
 * its token release. Coroutines run under runBlocking, and the task handle is a lazy launch on the
 * Unconfined dispatcher.
 */
package unnamed

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class SupportTest {
    @Test
    fun cancellableRunnerRetriesWhileActiveAndRethrowsOnceInactive() {
        val state = Job()
        var runs = 0
        val runner = CancellableRunner(state, ScopeBlock {
            // Each run throws; the second run also cancels the state job, so the runner stops
            // retrying and rethrows, which leaves runs at 2.
            if (++runs == 2) state.cancel()
            throw CancellationException()
        })
        assertThrows(CancellationException::class.java) { runBlocking { runner.run(EventScope()) } }
        assertEquals(2, runs)
    }

    @Test
    fun slotCollectorYieldsUsedSlotsButNotTheLastWordsEighth() {
        // bytes lowest first: slots 0, 2, 9 and 15 in use; the last word is never read
        val metadata = longArrayOf(0x8080808080058001uL.toLong(), 0x0780808080800980L, -1L)
        // Element i holds i, so each yielded value equals its slot index.
        val iterator = SetWrapper(SlotSet(metadata, Array(24) { it })).iterator()
        assertEquals(listOf(0, 2, 9), iterator.asSequence().toList())
        // After the iterator runs out, current still holds the last slot yielded.
        assertEquals(9, iterator.current)
    }

    @Test
    fun taskRunnerPreparesOnlyInASessionAndAlwaysReleasesTheToken() {
        for (session in listOf(ActiveSession(), null)) {
            val token = ReleaseToken()
            val tokens = mutableListOf(token)
            var ran = false
            val task = object : Task {
                // Lazy, so the handle completes only if something starts it; Unconfined then
                // finishes the empty body at once.
                override val handle = CoroutineScope(Dispatchers.Unconfined).launch(start = CoroutineStart.LAZY) {}

                override suspend fun runToCompletion() {
                    ran = true
                    // Without a session this throws, and runCatching below swallows it.
                    check(session != null)
                }
            }
            val dispatcher = object : TaskDispatcher {
                override fun registry() = tokens
            }
            runCatching { runBlocking { TaskRunner(ValueRef(session), task, dispatcher, token).run() } }
            // The task runs in both cases, but the handle completes only when there is a session,
            // because only then is it started.
            assertEquals(listOf(true, session != null), listOf(ran, task.handle.isCompleted))
            // The token leaves the registry in both cases.
            assertEquals(emptyList<ReleaseToken>(), tokens)
        }
    }
}
