/*
 * The plainest content host, and ActivityLambda 0, the dimmer screen.
 */
package unnamed

import android.content.Context
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import io.github.dortavel.gloomy.MainActivity
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

typealias RunContext = CoroutineContext

class ComposableContent(key: Int, tracked: Boolean, val block: (ComposeHostView) -> Unit)

object ContentDefaults {
    val layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
}

class ComposeHostView(context: Context) : View(context) {
    val events = EventScope()
    lateinit var scope: CoroutineScope
    private var content: ComposableContent? = null

    // null: no parent, the host runs on its own
    fun setParentCompositionContext(parent: CoroutineContext?) {}

    /**
     * Stores the content first so a later attach can run it, and runs it now only when already
     * attached, because scope is created in onAttachedToWindow.
     */
    fun setContent(content: ComposableContent) {
        this.content = content
        if (isAttachedToWindow) content.block(this)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A new scope on each attach, since detaching cancels the previous one; the SupervisorJob
        // keeps one failing child, such as the fade, from cancelling the gesture loop.
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        attached += this
        content?.block?.invoke(this)
    }

    override fun onDetachedFromWindow() {
        // Leaves the attached set before cancelling, so valueChanged stops rerunning content
        // against a cancelled scope.
        attached -= this
        scope.cancel()
        super.onDetachedFromWindow()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        events.offer(event)
        // Consumes every event, so the move and up events that follow also reach this view.
        return true
    }

    companion object {
        private val attached = LinkedHashSet<ComposeHostView>()

        /**
         * Copies the set before iterating, so a block that attaches or detaches a host while
         * running does not change the set under the loop.
         */
        fun valueChanged() = attached.toList().forEach { it.content?.block?.invoke(it) }
    }
}

class ActivityLambda(private val activity: MainActivity, val index: Int) : (ComposeHostView) -> Unit {
    private var lastKey: Any? = null
    private var fade: Job? = null
    private var gestures: Job? = null

    override fun invoke(host: ComposeHostView) {
        // The hue is 360 times colorPosition, at full saturation and value; a position of 0.25
        // gives hue 90.
        host.setBackgroundColor(Color.HSVToColor(floatArrayOf(360f * activity.colorPosition.get(), 1f, 1f)))
        val key = activity.level.get() to activity.launchCount.get()
        // The fade restarts only when level or launchCount changes, so a rerun caused by
        // colorPosition leaves a running fade alone; the old fade is cancelled before the new one
        // starts.
        if (key != lastKey) {
            lastKey = key
            fade?.cancel()
            fade = host.scope.launch { activity.fadeBrightness() }
        }
        // One loop per scope: cancelling the scope on detach ends this job, so the next attach
        // starts a new loop.
        if (gestures?.isActive != true) gestures = host.scope.launch {
            CancellableRunner(coroutineContext, ScopeBlock { events ->
                do {
                    val event = events.next()
                    // Only down and move events set the position, as x divided by the width and
                    // clamped to 0..1; an up event ends the loop without changing it.
                    if (events.down) activity.colorPosition.set((event.x / host.width).coerceIn(0f, 1f))
                } while (events.down)
            }).run(host.events)
        }
    }
}

fun interface ScopeBlock {
    suspend fun execute(scope: EventScope)
}

enum class EventPass { Final }

// hands the touch events one by one to a suspended reader
class EventScope {
    private val queue = Channel<MotionEvent>(Channel.UNLIMITED)
    var down = false

    /**
     * Copies the event, because the caller may recycle the original after dispatch; the buffer is
     * unlimited, so the send never fails for lack of room.
     */
    fun offer(event: MotionEvent) = queue.trySend(MotionEvent.obtain(event))

    suspend fun next() = queue.receive().also {
        // down is true after a down or move event and false after an up or cancel.
        down = it.actionMasked != MotionEvent.ACTION_UP && it.actionMasked != MotionEvent.ACTION_CANCEL
    }
}

object ContextChecks {
    fun isActive(context: RunContext) = context.isActive
}

object Suspending {
    suspend fun delay(millis: Long) = kotlinx.coroutines.delay(millis)

    // returns once no pointer is down
    suspend fun awaitAllUp(scope: EventScope, pass: EventPass) {
        // Returns at once when nothing is down; otherwise it consumes events until an up or cancel
        // arrives.
        while (scope.down) scope.next()
    }
}
