/*
 * Robolectric tests that launch MainActivity and check its stored values, the volume-key level
 * steps with the brightness fade, the window setup and the color choice by touch. Each test starts
 * a new activity with launch(). Timed behavior is driven by idling the main looper for a given
 * number of milliseconds, because the host's coroutines run on the main dispatcher.
 */
package io.github.dortavel.gloomy

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.ComposeHostView
import unnamed.EdgeToEdge
import unnamed.EdgeToEdgeApi35
import unnamed.EdgeToEdgeListenerView

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun MainActivity.values() = level.get() to colorPosition.get()

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun press(activity: MainActivity, keyCode: Int) =
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))

    private fun host(activity: MainActivity) =
        activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ComposeHostView

    @Test
    fun storedValuesAreDefaultedClampedAndSavedOnStop() {
        // A fresh start gives level 0.15 and color position 0.
        assertEquals(0.15f to 0f, launch().get().values())
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0).edit()
            .putFloat("level", 3f).putFloat("color_position", -1f).commit()
        val controller = launch()
        // Stored values come back clamped: level 3 becomes 1 and color position -1 becomes 0.
        assertEquals(1f to 0f, controller.get().values())
        controller.get().colorPosition.set(0.6f)
        // Stopping saves the values, so the next launch reads 0.6 back.
        controller.pause().stop().destroy()
        assertEquals(1f to 0.6f, launch().get().values())
    }

    @Test
    fun volumeKeysStepTheLevelAndFadeTheWindow() {
        val activity = launch().get()
        activity.level.set(0.98f)
        idle(1000)
        assertTrue(press(activity, KeyEvent.KEYCODE_VOLUME_UP))
        idle(0)
        // Right after the press the brightness is at 0.475, partway into the fade.
        assertEquals(0.475f, activity.window.attributes.screenBrightness, 1e-6f)
        idle(1000)
        // One second later the fade has reached the new level of 1.
        assertEquals(1f, activity.window.attributes.screenBrightness)
        activity.level.set(0.03f)
        assertTrue(press(activity, KeyEvent.KEYCODE_VOLUME_DOWN))
        idle(1000)
        assertEquals(0f, activity.level.get())
        // Volume down from 0.03 clamps the level to 0, while the window brightness ends at 0.01
        // rather than 0.
        assertEquals(0.01f, activity.window.attributes.screenBrightness)
        // Keys other than the volume keys are not consumed.
        assertFalse(press(activity, KeyEvent.KEYCODE_A))
    }

    @Test
    fun startSetsUpTheWindowAndContent() {
        val activity = launch().get()
        val window = activity.window
        val decorView = window.decorView as ViewGroup
        assertTrue(window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertFalse(decorView.rootWindowInsets.isVisible(WindowInsets.Type.systemBars()))
        assertEquals(2, window.insetsController!!.systemBarsBehavior) // transient bars by swipe
        assertTrue(EdgeToEdge.impl is EdgeToEdgeApi35)
        // Exactly one listener view is added to the decor view.
        assertEquals(1, (0 until decorView.childCount).count { decorView.getChildAt(it) is EdgeToEdgeListenerView })
        // The default configuration is not night mode, so the navigation bar gets the light scrim.
        assertEquals(EdgeToEdge.lightScrim, window.navigationBarColor)
        // These are the ids that findLifecycleOwner, findViewModelStoreOwner and
        // SavedStateOwners.find pass to findOwner.
        for (id in listOf(2131034216, 2131034220, 2131034219)) assertSame(activity, decorView.getTag(id))
    }

    @Test
    fun eachGestureSetsTheColorPositionUntilUp() {
        val activity = launch().get()
        // Two gestures, each a down followed by an up: the up events at 0.9 leave the position
        // alone, so the second down at 0.25 is the last value set.
        for ((action, fraction) in listOf(0 to 0.5f, 1 to 0.9f, 0 to 0.25f, 1 to 0.9f)) {
            activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, fraction * host(activity).width, 9f, 0))
            // Idling lets the gesture coroutine take the queued event before the next one is sent.
            idle(0)
        }
        assertEquals(0.25f, activity.colorPosition.get())
        // 360 times 0.25 gives the expected hue of 90.
        assertEquals(Color.HSVToColor(floatArrayOf(90f, 1f, 1f)), (host(activity).background as ColorDrawable).color)
    }
}
