/*
 * Boots the app as the launcher would and starts whichever activity the manifest names as
 * launcher. It then lists the visible texts and saves a snapshot of the window. Only after that
 * does it assert the landing screen and its continue button.
 */
package com.dorderio.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The host's part of the program's start: Android would start the manifest's Application and its launcher
 * activity; here Robolectric does. Prints what the screen shows and writes it to target/start-screen.png.
 * Run: `mvn -o test -Dtest=StartExample`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    @Test
    fun appStartsOnTheLandingScreenWithItsSignInEntry() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is Dorderio)
        // The launcher activity is resolved from the manifest rather than named, so the test
        // follows whatever the manifest declares.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val name = app.packageManager.resolveActivity(launch, 0)!!.activityInfo.name
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, launch).setup().get()
        // Advances the main looper's clock by three seconds so that delayed posts run before the
        // screen is read.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)

        val root = activity.window.decorView
        val texts = mutableListOf<String>()
        fun collect(view: View) {
            // An invisible view's whole subtree is skipped. Buttons are listed too, since they
            // extend TextView.
            if (view.visibility != View.VISIBLE) return
            if (view is TextView && view.text.isNotBlank()) texts += "${view.javaClass.simpleName}: ${view.text}"
            if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i))
        }
        collect(root)
        println("Started ${activity.javaClass.name} in ${app.javaClass.name}; the screen shows:")
        texts.forEach { println("  $it") }

        // createBitmap throws on a zero size, which an unmeasured window would give.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        // These checks come after the printout and the snapshot, so both are still produced when
        // they fail.
        assertTrue(activity is LandingActivity)
        assertTrue(activity.findViewById<View>(com.dorderio.businesscards.R.id.bContinue).isShown)
    }
}
