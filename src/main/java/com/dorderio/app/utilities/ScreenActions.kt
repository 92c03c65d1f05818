package com.dorderio.app.utilities

import android.animation.ValueAnimator
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.fragment.app.Fragment
import com.dorderio.app.Dorderio
import com.dorderio.app.activity.CreditPacksActivity
import com.dorderio.app.model.Project
import com.dorderio.app.model.Size
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity
import com.google.gson.Gson
import java.util.ArrayList

/**
 * Small actions screens share: showing and hiding views, the keyboard and progress, opening the
 * upgrade, credit and editor screens, and finishing setup.
 */

// Views ------------------------------------------------------------------------------------------

fun View.hide() {
    visibility = View.GONE
}

fun View.hideView() = hide()

fun View.hideSection() = hide()

/** Animates the view from [fromHeight] to the height its content needs. */
fun View.animateHeight(fromHeight: Int, duration: Long = 250L) {
    val width = (parent as? View)?.width?.takeIf { it > 0 } ?: resources.displayMetrics.widthPixels
    measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
    val toHeight = measuredHeight
    ValueAnimator.ofInt(fromHeight, toHeight).apply {
        this.duration = duration
        addUpdateListener {
            layoutParams = layoutParams.apply { height = it.animatedValue as Int }
        }
        doOnEndOf(this) { layoutParams = layoutParams.apply { height = ViewGroup.LayoutParams.WRAP_CONTENT } }
        start()
    }
}

private fun doOnEndOf(animator: ValueAnimator, action: () -> Unit) {
    animator.addListener(object : android.animation.AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: android.animation.Animator) = action()
    })
}

// Keyboard and progress --------------------------------------------------------------------------

fun Activity?.hideSoftKeyboard(view: View? = this?.currentFocus) {
    val activity = this ?: return
    val target = view ?: activity.window?.decorView ?: return
    (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
        ?.hideSoftInputFromWindow(target.windowToken, 0)
}

fun Activity?.hideKeyboard() = hideSoftKeyboard()

/** Hides the screen's progress: the progress dialog and the progress indicator. */
fun Activity?.hideProgress() {
    val activity = this as? ToolbarActivity ?: return
    activity.progressDialog?.takeIf { it.isShowing }?.dismiss()
    activity.progressDialog = null
    activity.mainProgress?.visibility = View.GONE
}

fun Activity?.dismissProgress() = hideProgress()

// Screens ----------------------------------------------------------------------------------------

/** The upgrade screen for [reason]; [skipIntro] goes straight to the plans. */
fun Context?.goPro(reason: String, skipIntro: Boolean = false) = showUpgrade(reason, skipTrialOffer = skipIntro)

/** The credit packs screen; [requiredCredits] is what the user needs for the action. */
fun Context?.buyCredits(reason: String, requiredCredits: Int = 0) {
    val context = this ?: return
    val intent = Intent(context, CreditPacksActivity::class.java)
        .putExtra("argReason", reason)
        .putExtra("argRequiredCredit", requiredCredits)
    if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    Analytics.logEvent("Buy credits", mapOf("reason" to reason))
    context.startActivity(intent)
}

/** Titles an upgrade banner with the pricing config's title for this app, or "Get <app> Pro+". */
fun TextView?.applyUpgradeTitle() {
    val view = this ?: return
    val custom = Dorderio.pushData?.optJSONObject("pricing")?.optJSONObject("upgrade_title")?.optString(cookieAppName)
    view.text = custom?.takeIf { it.isNotEmpty() } ?: view.context.getString(R.string.get_s_pro_plus, AppInfo.appName)
}

/** The video editor on the project that [extras] name, e.g. "argProjectId" to a video project's id, as the user's videos open it. */
fun Fragment.editorIntent(vararg extras: Pair<String, Any?>): Intent? = createFragmentIntent(*extras)

/**
 * Shares [uris] of [mimeType] to the app [packageName] (its activity [component] when known), or
 * through the chooser when no app is given. The receiving app may read the files.
 */
fun createShareIntent(project: Project?, uris: List<Uri>, packageName: String?, mimeType: String, component: String?): Intent {
    val intent = if (uris.size == 1)
        Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.first())
    else
        Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))

    intent.type = mimeType
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    project?.let { intent.putExtra(Intent.EXTRA_SUBJECT, AppInfo.appName) }

    return when {
        packageName != null && component != null -> intent.setComponent(ComponentName(packageName, component))
        packageName != null -> intent.setPackage(packageName)
        else -> Intent.createChooser(intent, null)
    }
}

/** A grey box of [size] shown while an image loads. */
fun createPlaceholder(context: Context, size: Size): Drawable = context.placeholderDrawable(size)

fun Context.createPlaceholder(size: Size, @ColorInt color: Int): Drawable = placeholderDrawable(size, color)

// Projects passed between screens ----------------------------------------------------------------

/** The project a screen was opened for ("argProject", a project JSON). */
fun Intent.getProject(): Project? = getStringExtra("argProject")?.let { parseProject(it) }

fun Intent.getProjectExtra(): Project? = getProject()

fun Bundle.getProject(): Project? = getString("argProject")?.let { parseProject(it) }

@JvmName("getProjectOf")
fun getProject(intent: Intent?): Project? = intent?.getProject()

// Finishing --------------------------------------------------------------------------------------

/** Ends a license payment screen, returning the licensed [assets] (JSON under "argAssets"). */
fun <T> Activity?.finishWithAssets(assets: List<T>) {
    val activity = this ?: return
    activity.setResult(Activity.RESULT_OK, Intent().putExtra("argAssets", Gson().toJson(assets)))
    activity.finish()
}

/** Tells the user the screen could not be shown and closes it. */
fun Fragment.finishWithError() {
    val activity = activity ?: return
    activity.showError()
    activity.finish()
}

/** Marks the account set up; later starts skip the setup screens. */
fun Activity?.completeSetup() {
    userPreferences().edit().putBoolean("prefsKeyNew", false).apply()
    Analytics.logEvent("Setup completed", mapOf("screen" to (this?.javaClass?.simpleName ?: "")))
}

/** Ends the setup flow, telling the screen that started it that setup is done. */
fun Activity?.finishSetup() {
    this?.setResult(Activity.RESULT_OK)
}

/** Leaves the setup flow for the app. */
fun Activity?.continueAfterSetup() {
    finishSetup()
    this?.finish()
}
