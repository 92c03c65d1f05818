package com.dorderio.core.base

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Point
import android.os.Build
import android.text.TextUtils
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import androidx.fragment.app.Fragment
import com.dorderio.businesscards.R
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The size of the whole display in pixels, system bars included.
 */
@Suppress("DEPRECATION")
private fun Context.realDisplaySize(): Point =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        (getSystemService(Context.WINDOW_SERVICE) as WindowManager).maximumWindowMetrics.bounds.let { Point(it.width(), it.height()) }
    else
        Point().also { (getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealSize(it) }

/**
 * The screen size in pixels for [orientation]: the app's window area, or with [full] the whole
 * display. The longer side is the height in portrait and the width in landscape.
 */
fun getScreenSize(configuration: Configuration, full: Boolean, orientation: Int): Point {
    val density = displayMetrics.density
    val size =
        if (full)
            appContext.realDisplaySize()
        else
            Point((configuration.screenWidthDp * density).roundToInt(), (configuration.screenHeightDp * density).roundToInt())

    val long = max(size.x, size.y)
    val short = min(size.x, size.y)

    return when (orientation) {
        Configuration.ORIENTATION_LANDSCAPE -> Point(long, short)
        Configuration.ORIENTATION_PORTRAIT -> Point(short, long)
        else -> size
    }
}

/**
 * The configuration of the fragment's context, or the app's before it is attached.
 */
val Fragment.fragmentConfiguration: Configuration
    get() = (context ?: appContext).resources.configuration

/**
 * The app's window size in pixels.
 */
val screenSizePx: Point
    get() = getScreenSize(configuration, false, Configuration.ORIENTATION_UNDEFINED)

/**
 * The app's window size in density-independent pixels.
 */
val screenSizeDp: Point
    get() = configuration.let { Point(it.screenWidthDp, it.screenHeightDp) }

fun displaySize(): Point = screenSizePx

fun screenWidth(context: Context?): Int = (context ?: appContext).resources.displayMetrics.widthPixels

fun displayWidth(context: Context?): Int = screenWidth(context)

/** The orientation [context] is shown in (a Configuration.ORIENTATION_ value), the app's without one. */
fun displayMode(context: Context?): Int = (context ?: appContext).resources.configuration.orientation

fun windowWidth(activity: Activity?): Int =
    activity?.window?.decorView?.width?.takeIf { it > 0 } ?: screenWidth(activity)

/**
 * The display's longer side divided by its shorter side: 2.0 for 2160×1080.
 */
val Context.aspectRatio: Float
    get() = resources.displayMetrics.let { max(it.widthPixels, it.heightPixels).toFloat() / min(it.widthPixels, it.heightPixels) }

fun Context.isTablet(): Boolean = resources.getBoolean(R.bool.is_tablet)

/**
 * At least 600dp high, as on tablets and large phones in portrait.
 */
val Context.isScreenTall: Boolean
    @JvmName("isScreenTallValue")
    get() = resources.configuration.screenHeightDp >= 600

fun Context.isScreenTall(): Boolean = isScreenTall

/**
 * At least 840dp wide, as tablets in landscape.
 */
val Context.isWideScreen: Boolean
    @JvmName("isWideScreenValue")
    get() = resources.configuration.screenWidthDp >= 840

fun Context.isWideScreen(): Boolean = isWideScreen

/**
 * Whether the device draws an on-screen navigation bar (no hardware back and menu keys).
 */
fun hasNavigationBar(): Boolean =
    !ViewConfiguration.get(appContext).hasPermanentMenuKey() && !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK)

/**
 * Whether the fragment's window lets content show through a translucent navigation bar.
 */
@Suppress("DEPRECATION")
val Fragment.hasTranslucentNavigationBar: Boolean
    get() = (activity?.window?.attributes?.flags ?: 0) and WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION != 0

/**
 * Whether the app's language is written right to left.
 */
val isLayoutRtl: Boolean
    get() = TextUtils.getLayoutDirectionFromLocale(currentLocale()) == View.LAYOUT_DIRECTION_RTL

val isRtl: Boolean
    @JvmName("isRtlValue")
    get() = isLayoutRtl

fun isRtl(): Boolean = isLayoutRtl
