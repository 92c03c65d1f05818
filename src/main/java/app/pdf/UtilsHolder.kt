package app.pdf

import androidx.compose.runtime.internal.StabilityInferred
import com.dorderio.app.utilities.AnalyticsTracker

/**
 * Holder for the optional [AnalyticsTracker]. `utils` is always `null` in this build.
 */
@StabilityInferred(parameters = 0)
object UtilsHolder {
    /**
     * Callers must handle the tracker being absent.
     */
    val utils: AnalyticsTracker? = null
}
