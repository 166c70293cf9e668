/*
 * The start: launches MainActivity, presses -Dkeys, touches at -Dtouch and prints the results.
 */
package io.github.dortavel.gloomy

import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewGroup
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        // Drives the lifecycle through visible and window focus before any input is sent.
        val controller = Robolectric.buildActivity(MainActivity::class.java)
            .create().start().resume().visible().windowFocusChanged(true)
        val activity = controller.get()
        // The keys property is split on commas and empty entries are dropped, so an unset property
        // presses nothing; "up" gives volume up and any other word gives volume down.
        for (key in System.getProperty("keys", "").split(',').filter { it.isNotEmpty() }) {
            activity.dispatchKeyEvent(KeyEvent(0, if (key == "up") KeyEvent.KEYCODE_VOLUME_UP else KeyEvent.KEYCODE_VOLUME_DOWN))
        }
        val host = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        // When touch is unset nothing is touched; otherwise a down and then an up land at that
        // fraction of the host width, and only the down sets the color position.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) System.getProperty("touch")?.let {
            activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, it.toFloat() * host.width, 9f, 0))
        }
        // One second of idling lets the fade and the gesture coroutine finish before the results
        // are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val attributes = activity.window.attributes
        println("level ${activity.level.get()}, brightness ${attributes.screenBrightness}, keep on ${attributes.flags and 128 != 0}")
        println("background #%08X".format((host.background as ColorDrawable).color))
        // Destroying and launching again shows what the stop saved.
        controller.pause().stop().destroy()
        val restored = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("restored level ${restored.level.get()}, color position ${restored.colorPosition.get()}")
    }
}
