package flavor

import com.dorderio.app.utilities.AnalyticsTracker

/**
 * The event tracker the build flavor adds to analytics. This flavor has none of its own, so
 * events go to Firebase, the console log and the app's backend only.
 */
object FlavorAnalytics {
    val tracker: AnalyticsTracker? = null
}
