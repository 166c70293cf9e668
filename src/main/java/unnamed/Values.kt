/*
 * Values that rerun the content on change, the owner lookup and the base activity.
 */
package unnamed

import android.app.Activity
import android.view.View

open class StateValue<T>(private var value: T) {
    fun get() = value

    fun set(newValue: T) {
        if (newValue != value) {
            value = newValue
            ComposeHostView.valueChanged()
        }
    }
}

class FloatValue(initial: Float) : StateValue<Float>(initial)

class IntValue(initial: Int) : StateValue<Int>(initial)

object KtUtils {
    fun findViewModelStoreOwner(view: View) = findOwner(view, 2131034220)

    // the owner tagged under id on the view or its nearest ancestor
    fun findOwner(view: View, id: Int): Any? {
        var current: Any? = view
        while (current is View) {
            current.getTag(id)?.let { return it }
            current = current.parent
        }
        return null
    }
}

object SavedStateOwners {
    fun find(view: View) = KtUtils.findOwner(view, 2131034219)
}

object Delays {
    const val fadeDelay = 300L
}

open class BaseActivity : Activity()
