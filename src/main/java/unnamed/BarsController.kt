/*
 * Hides the system bars: by the insets controller in mode 1 (API 30+), by decor flags in mode 0.
 */
package unnamed

import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController

interface BarsController {
    fun hideBars()

    fun configureBehavior()

    companion object {
        // Walks from the view up through its parents and returns the first tag stored under this
        // id, or null if no view on the way has one.
        fun findLifecycleOwner(view: View) = KtUtils.findOwner(view, 2131034216)
    }
}

class DecorViewHandle(val view: View)

/**
 * mode 1 goes through window.insetsController, where a null controller makes both calls do
 * nothing; any other value sets the deprecated flags on the decor view.
 */
open class BarsControllerImpl(private val window: Window, private val decor: DecorViewHandle, private val mode: Int) :
    BarsController {
    override fun hideBars() {
        if (mode == 1) {
            window.insetsController?.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
        } else {
            addFlags(View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        }
    }

    override fun configureBehavior() {
        if (mode == 1) {
            window.insetsController?.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            addFlags(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }
    }

    /**
     * ORs the new flags into the current ones without clearing any, so hideBars and
     * configureBehavior can run in either order and their flags add up.
     */
    private fun addFlags(flags: Int) {
        decor.view.systemUiVisibility = decor.view.systemUiVisibility or flags
    }
}

class BarsControllerApi35(window: Window, decor: DecorViewHandle, mode: Int) : BarsControllerImpl(window, decor, mode)
