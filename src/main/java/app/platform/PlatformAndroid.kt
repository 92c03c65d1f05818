/*
 * Supplies Android versions of shared platform helpers for Compose code: orientation, package
 * name, logger and font family. multiplatformLogger and multiplatformFonts must be assigned before
 * Logger or fontFamily is first read, or the lateinit access throws.
 */
package app.platform

import android.content.res.Configuration
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import com.dorderio.multiplatform.data.core.util.Logger2

/**
 * Never yields null despite the nullable return type, since it returns an equality check.
 */
@Composable
fun isLandscape(): Boolean? = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE

val debugEnabled = false

lateinit var multiplatformLogger: Logger2

/**
 * Captures multiplatformLogger on first read, so later reassignments are not seen.
 */
val Logger: Logger2 by lazy { multiplatformLogger }

private val fontFamilyProvider: FontFamily by lazy {
    // Maps each ResourceFont to a Font with its resource id, weight and italic or normal style.
    FontFamily(multiplatformFonts.map { Font(it.resId, FontWeight(it.weight), if (it.italic) FontStyle.Italic else FontStyle.Normal) })
}

lateinit var multiplatformFonts: Set<ResourceFont>

val fontFamily: FontFamily?
    @Composable @JvmName("getFontFamily") get() = fontFamilyProvider

@Composable
fun getAppPackageName(): String = LocalContext.current.packageName

// Returns the modifier unchanged on Android.
@Composable
fun Modifier.scrollableOnIos(state: ScrollState? = rememberScrollState()): Modifier = this
