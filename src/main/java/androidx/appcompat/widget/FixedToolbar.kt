/*
 * Sits in the AppCompat widget package so it can override the expand hook, and wraps both Toolbar
 * action-view transitions so that a failure in the base code is logged and answered with a menu
 * rebuild rather than propagated.
 */
package androidx.appcompat.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.R
import com.dorderio.core.base.findActivity
import com.dorderio.core.util.logError
import java.util.concurrent.CancellationException

/**
 * A [Toolbar] that catches crashes thrown while expanding or collapsing action views, logs them
 * and invalidates the options menu of the hosting activity instead.
 */
open class FixedToolbar @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = R.attr.toolbarStyle): Toolbar(context, attrs, defStyleAttr) {

    override fun addChildrenForExpandedActionView() {
        try {
            super.addChildrenForExpandedActionView()
        } catch (t: Throwable) {
            // Cancellation is rethrown untouched, so callers that rely on it still see it stop the
            // work.
            if (t is CancellationException) throw t
            "Prevented crash inside addChildrenForExpandedActionView".let {
                // The original throwable becomes the cause, keeping its stack trace under the
                // fixed message.
                logError(Exception(it, t))
                // If the context resolves to no activity, only the log entry happens; otherwise
                // the menu is rebuilt.
                context?.findActivity()?.invalidateOptionsMenu()
            }
        }
    }

    override fun collapseActionView() {
        try {
            super.collapseActionView()
        } catch (t: Throwable) {
            // Same cancellation rule as the expand path.
            if (t is CancellationException) throw t
            "Prevented crash inside collapseActionView".let {
                logError(Exception(it, t))
                context?.findActivity()?.invalidateOptionsMenu()
            }
        }
    }
}
