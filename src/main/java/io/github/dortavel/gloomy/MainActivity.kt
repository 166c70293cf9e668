/*
 * A full-screen dimmer that keeps a brightness level and a color position in the activity's
 * preferences. onCreate loads and clamps them, and onStop writes them back. onCreate also sets up
 * edge-to-edge drawing, hides the system bars, keeps the screen on and installs the composed
 * content. The volume keys step the level, and fadeBrightness briefly lowers the window brightness
 * before restoring it.
 */
package io.github.dortavel.gloomy

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import kotlin.math.min
import unnamed.ActivityLambda
import unnamed.BarStyle
import unnamed.BarsController
import unnamed.BarsControllerApi35
import unnamed.BarsControllerImpl
import unnamed.BaseActivity
import unnamed.ComposableContent
import unnamed.ComposeHostView
import unnamed.ContentDefaults
import unnamed.DecorViewHandle
import unnamed.Delays
import unnamed.EdgeToEdge
import unnamed.EdgeToEdgeApi28
import unnamed.EdgeToEdgeApi29
import unnamed.EdgeToEdgeApi30
import unnamed.EdgeToEdgeApi35
import unnamed.EdgeToEdgeBase
import unnamed.EdgeToEdgeListenerView
import unnamed.EdgeToEdgeUpdater
import unnamed.FloatValue
import unnamed.IntValue
import unnamed.KtUtils
import unnamed.NightModeCheck
import unnamed.SavedStateOwners
import unnamed.Suspending

class MainActivity : BaseActivity() {
    /**
     * Stays within 0 to 1 on load, and onStop saves it under color_position.
     */
    val colorPosition = FloatValue(0f)
    /**
     * Brightness fraction with default 0.15, kept within 0 to 1 on load and on each volume-key
     * step.
     */
    val level = FloatValue(0.15f)
    /**
     * Bumped by onStart and on each focus gain, and not persisted.
     */
    val launchCount = IntValue(0)

    /**
     * Dims to 95% of the level capped at 0.5, so 0.15 gives 0.1425 and 0.8 gives 0.475. The
     * finally block restores the level even if the delay is cancelled.
     */
    suspend fun fadeBrightness() {
        setScreenBrightness(min(level.get(), 0.5f) * 0.95f)
        try {
            Suspending.delay(Delays.fadeDelay)
        } finally {
            setScreenBrightness(level.get())
        }
    }

    fun setScreenBrightness(brightness: Float) {
        this.window.apply {
            val params = attributes
            // Values below 0.01 are raised to 0.01, so a level of 0 still yields 0.01; reassigning
            // the attributes makes the window apply the change.
            params.screenBrightness = if (brightness < 0.01f) 0.01f else brightness
            attributes = params
        }
    }

    override fun onCreate(
        savedInstanceState: Bundle?,
    ) {
        super.onCreate(savedInstanceState)
        val prefs = getPreferences(Context.MODE_PRIVATE)
        // Clamping keeps out-of-range stored values out of the brightness range, and the defaults
        // match the fields' initial values.
        colorPosition.set(prefs.getFloat("color_position", 0f).coerceIn(0f, 1f))
        level.set(prefs.getFloat("level", 0.15f).coerceIn(0f, 1f))

        // show over the lock screen on releases before API 27
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            this.window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        }

        val statusBarStyle = BarStyle(0, 0, NightModeCheck(12))
        val navigationBarStyle = BarStyle(EdgeToEdge.lightScrim, EdgeToEdge.darkScrim, NightModeCheck(12))
        val decorView = this.window.decorView
        // The implementation is chosen by SDK level once and cached in EdgeToEdge.impl for later
        // activities.
        var edgeToEdge: EdgeToEdgeBase? = EdgeToEdge.impl
        if (edgeToEdge == null) {
            val sdk = Build.VERSION.SDK_INT
            edgeToEdge = when {
                sdk >= 35 -> EdgeToEdgeApi35()
                sdk >= 30 -> EdgeToEdgeApi30()
                sdk >= 29 -> EdgeToEdgeApi29()
                sdk >= 28 -> EdgeToEdgeApi28()
                else -> EdgeToEdgeBase()
            }
            EdgeToEdge.impl = edgeToEdge
        }
        val updater = EdgeToEdgeUpdater(edgeToEdge, statusBarStyle, navigationBarStyle, this, decorView)
        val group = decorView as ViewGroup
        // attach the listener view only once per decor view
        var index = 0
        var attached = false
        while (index < group.childCount) {
            val child = group.getChildAt(index++) ?: throw IndexOutOfBoundsException()
            // A listener view is recognised by its tag, which is set to the edge-to-edge
            // implementation below.
            if (child.tag is EdgeToEdgeBase) {
                attached = true
                break
            }
        }
        if (!attached) {
            val listenerView = EdgeToEdgeListenerView(updater, group.context)
            listenerView.tag = edgeToEdge
            // GONE and not drawing, so it takes no layout space and only hosts the updater.
            listenerView.visibility = View.GONE
            listenerView.setWillNotDraw(true)
            group.addView(listenerView)
        }
        updater.run()
        edgeToEdge.setUp(this.window)

        // Prevent device from going to sleep while running dimmer
        this.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Hide the status bar and navigation bar
        val barsWindow = this.window
        val decorHandle = DecorViewHandle(this.window.decorView)
        val sdkInt = Build.VERSION.SDK_INT
        // API 35 and up get their own controller, while 30 to 34 and older releases share one
        // class with a different last argument.
        val barsController: BarsController = if (sdkInt >= 35) {
            BarsControllerApi35(barsWindow, decorHandle, 1)
        } else if (sdkInt >= 30) {
            BarsControllerImpl(barsWindow, decorHandle, 1)
        } else {
            BarsControllerImpl(barsWindow, decorHandle, 0)
        }
        barsController.hideBars()
        barsController.configureBehavior()

        val content = ComposableContent(2089650650, true, ActivityLambda(this, 0))
        // If the content frame's first child is already a ComposeHostView, only its content is
        // replaced and the method returns early, skipping the owner tags and setContentView.
        val existingView = this.window.decorView
            .findViewById<ViewGroup>(android.R.id.content)
            .getChildAt(0) as? ComposeHostView
        if (existingView != null) {
            existingView.setParentCompositionContext(null)
            existingView.setContent(content)
            return
        }
        val hostView = ComposeHostView(this)
        hostView.setParentCompositionContext(null)
        hostView.setContent(content)
        // register this activity as the view tree owners where none is set yet
        val ownerView = this.window.decorView
        if (BarsController.findLifecycleOwner(ownerView) == null) {
            ownerView.setTag(2131034216, this)
        }
        if (KtUtils.findViewModelStoreOwner(ownerView) == null) {
            ownerView.setTag(2131034220, this)
        }
        if (SavedStateOwners.find(ownerView) == null) {
            ownerView.setTag(2131034219, this)
        }
        setContentView(hostView, ContentDefaults.layoutParams)
    }

    override fun onKeyDown(
        keyCode: Int,
        event: KeyEvent?,
    ): Boolean {
        // Returning true consumes the volume keys so they change only the level. Each press moves
        // it by 0.05 within 0 to 1, so 0.98 up gives 1.0 and 0.03 down gives 0.0.
        return when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> {
                level.set((level.get() + 0.05f).coerceIn(0f, 1f))
                true
            }

            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                level.set((level.get() - 0.05f).coerceIn(0f, 1f))
                true
            }

            else -> {
                super.onKeyDown(keyCode, event)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Shares the counter with onWindowFocusChanged, so a start that also gains focus adds 2.
        launchCount.set(launchCount.get() + 1)
    }

    override fun onStop() {
        super.onStop()

        // Uses the keys onCreate reads, and apply() writes asynchronously so onStop does not wait
        // on disk.
        val prefs = getPreferences(Context.MODE_PRIVATE)
        with(prefs.edit()) {
            putFloat("color_position", colorPosition.get())
            putFloat("level", level.get())
            apply()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            launchCount.set(launchCount.get() + 1)
        }
    }
}
