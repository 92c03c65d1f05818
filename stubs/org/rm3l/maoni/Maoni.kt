// Stand-in for Maoni (org.rm3l:maoni, not served here): configures the feedback form and opens it, with a screenshot of the calling screen.
package org.rm3l.maoni

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.Log
import androidx.annotation.LayoutRes
import org.rm3l.maoni.common.contract.Handler
import org.rm3l.maoni.ui.MaoniActivity
import java.io.File

class Maoni private constructor(
    val handler: Handler?,
    val extraLayout: Int,
    val windowTitle: CharSequence?,
    val message: CharSequence?,
    val contentHint: CharSequence?,
) {
    /** The screenshot of the calling screen, taken by [start]. */
    var screenshotFile: File? = null
        private set

    fun start(callerActivity: Activity) {
        screenshotFile = captureScreenshot(callerActivity)
        current = this
        callerActivity.startActivity(Intent(callerActivity, MaoniActivity::class.java))
    }

    private fun captureScreenshot(activity: Activity): File? = try {
        val view = activity.window.decorView.rootView
        if (view.width <= 0 || view.height <= 0)
            null
        else {
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File(activity.cacheDir, "maoni_screenshot.png").also { file ->
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                bitmap.recycle()
            }
        }
    } catch (e: Exception) {
        Log.w("Maoni", "screenshot failed", e)
        null
    }

    /**
     * Both arguments are stored but never read here, whereas Maoni uses the file provider
     * authority to share its screenshot and log files.
     */
    class Builder(private val context: Context?, private val fileProviderAuthority: String?) {
        private var handler: Handler? = null
        private var extraLayout = 0
        private var windowTitle: CharSequence? = null
        private var message: CharSequence? = null
        private var contentHint: CharSequence? = null

        fun withHandler(handler: Handler?) = apply { this.handler = handler }

        fun withExtraLayout(@LayoutRes extraLayout: Int) = apply { this.extraLayout = extraLayout }

        fun withWindowTitle(windowTitle: CharSequence?) = apply { this.windowTitle = windowTitle }

        fun withMessage(message: CharSequence?) = apply { this.message = message }

        fun withFeedbackContentHint(contentHint: CharSequence?) = apply { this.contentHint = contentHint }

        fun build() = Maoni(handler, extraLayout, windowTitle, message, contentHint)
    }

    companion object {
        /** The form being shown, so the form screen can reach the handler, which cannot travel in an intent. */
        @Volatile
        @JvmStatic
        var current: Maoni? = null
            internal set
    }
}
