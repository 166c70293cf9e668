/*
 * Edge-to-edge drawing, a class per API level; the updater sets the bars for the night mode.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.view.View
import android.view.Window
import android.view.WindowManager

object EdgeToEdge {
    val lightScrim = Color.argb(0xE6, 0xFF, 0xFF, 0xFF)
    val darkScrim = Color.argb(0x80, 0x1B, 0x1B, 0x1B)
    /**
     * Holds the chosen EdgeToEdgeBase subclass and stays null until something assigns it.
     */
    var impl: EdgeToEdgeBase? = null
}

/**
 * detectDarkMode decides which of the two scrims scrim() returns, for the status bar and the
 * navigation bar separately.
 */
class BarStyle(val lightScrim: Int, val darkScrim: Int, val detectDarkMode: (Resources) -> Boolean) {
    fun scrim(dark: Boolean) = if (dark) darkScrim else lightScrim
}

// whether the configuration is in night mode
class NightModeCheck(val id: Int) : (Resources) -> Boolean {
    /**
     * Masks the night bits out of uiMode, so only UI_MODE_NIGHT_YES counts as dark; the "no" and
     * "undefined" values both give the light scrim.
     */
    override fun invoke(resources: Resources) =
        resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
}

open class EdgeToEdgeBase {
    // lay the window out behind the system bars
    open fun setUp(window: Window) {
        val view = window.decorView
        // ORs the layout flags into the current ones, so flags already set on the decor view stay
        // set.
        view.systemUiVisibility = view.systemUiVisibility or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
    }
}

open class EdgeToEdgeApi28 : EdgeToEdgeBase() {
    override fun setUp(window: Window) {
        super.setUp(window)
        // Reassigns the attributes rather than only changing them in place, so the window is told
        // about the new cutout mode.
        window.attributes = window.attributes.apply {
            layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
    }
}

open class EdgeToEdgeApi29 : EdgeToEdgeApi28() {
    override fun setUp(window: Window) {
        super.setUp(window)
        // Turns contrast enforcement off so the system draws no extra scrim of its own over the
        // colors the updater sets.
        window.isStatusBarContrastEnforced = false
        window.isNavigationBarContrastEnforced = false
    }
}

open class EdgeToEdgeApi30 : EdgeToEdgeApi29() {
    override fun setUp(window: Window) {
        super.setUp(window)
        window.setDecorFitsSystemWindows(false)
    }
}

/**
 * Each level calls super first, so this class applies every earlier step: layout flags, cutout
 * mode, contrast off, then decor fitting off.
 */
class EdgeToEdgeApi35 : EdgeToEdgeApi30()

class EdgeToEdgeUpdater(
    val impl: EdgeToEdgeBase,
    private val statusBarStyle: BarStyle,
    private val navigationBarStyle: BarStyle,
    private val activity: Activity,
    private val view: View,
) : Runnable {
    override fun run() {
        val statusDark = statusBarStyle.detectDarkMode(view.resources)
        val navigationDark = navigationBarStyle.detectDarkMode(view.resources)
        activity.window.statusBarColor = statusBarStyle.scrim(statusDark)
        activity.window.navigationBarColor = navigationBarStyle.scrim(navigationDark)
        // dark icons on a light scrim
        var flags = view.systemUiVisibility and
            (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR).inv()
        // A light scrim gets the LIGHT flag and so dark icons; in night mode both flags stay
        // cleared, which gives light icons on darkScrim.
        if (!statusDark) flags = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        if (!navigationDark) flags = flags or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        view.systemUiVisibility = flags
    }
}

class EdgeToEdgeListenerView(private val updater: EdgeToEdgeUpdater, context: Context) : View(context) {
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Reruns the updater on each configuration change, such as a night-mode switch, so the
        // scrims and icon flags follow it.
        updater.run()
    }
}
