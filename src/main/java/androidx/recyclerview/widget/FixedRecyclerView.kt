package androidx.recyclerview.widget

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.R
import com.dorderio.core.util.childrenRecursively
import com.dorderio.core.util.logError
import com.dorderio.core.util.logException
import java.lang.reflect.Field
import java.util.concurrent.CancellationException

/**
 * [RecyclerView] that swaps its internal ViewFlinger for one that catches and logs any crash thrown
 * while it runs, stopping the fling instead.
 */
open class FixedRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.recyclerViewStyle
) : RecyclerView(context, attrs, defStyleAttr) {

    init {
        // Runs during construction, after the superclass has created its own flinger; if the field
        // lookup failed, the getter returns null and the stock flinger is kept.
        Companion.mViewFlinger?.set(this, FixedViewFlinger())
    }

    var forceIsLayoutRequestedFalse = false

    /**
     * While the flag is set, the view reports no pending layout even if one was requested.
     */
    override fun isLayoutRequested() = !forceIsLayoutRequestedFalse && super.isLayoutRequested()

    /**
     * Does not move focus; only reports whether one of the descendant views already holds it.
     */
    override fun restoreDefaultFocus() = childrenRecursively().any { it.isFocused }

    private inner class FixedViewFlinger : ViewFlinger() {

        override fun run() {
            try {
                super.run()
            } catch (e: Throwable) {
                // Coroutine cancellation is rethrown so it still propagates instead of being
                // logged as a crash.
                if (e is CancellationException) throw e

                "Prevented crash inside ViewFlinger.run".logError(e)

                // Stopping the fling after a failure keeps it from being posted again and
                // repeating the same crash on every frame.
                try {
                    stop()
                } catch (e: Throwable) {
                    if (e is CancellationException) throw e

                    logException(6, e)
                }
            }
        }
    }

    companion object {
        // Looked up once via reflection; stays null if the field cannot be accessed
        private var mViewFlinger: Field? = null
                get() {
                    if (field == null && !mViewFlingerInaccessible) {
                        try {
                            field = RecyclerView::class.java.getDeclaredField("mViewFlinger")
                                .apply { isAccessible = true }
                        } catch (e: Throwable) {
                            if (e is CancellationException) throw e

                            logException(6, e)
                            // Marks the lookup as failed so later constructions skip the
                            // reflection attempt instead of retrying and logging each time.
                            mViewFlingerInaccessible = true
                        }
                    }

                    return field
                }

        private var mViewFlingerInaccessible = false
    }
}
