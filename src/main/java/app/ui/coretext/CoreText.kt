/*
 * Builds a text view from CoreTextParams and hosts it in Compose. CoreText hands its inputs to
 * createTextView through the AndroidView factory, which sets text, color, line limit, gravity and
 * size once, at creation. There is no update block, so the key over textRes, text and params is
 * what rebuilds the view when an input changes.
 */
package app.ui.coretext

import android.content.Context
import android.util.TypedValue
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.widget.TextViewCompat
import com.dorderio.core.view.TextView

@Composable
fun CoreText(
    modifier: Modifier = Modifier,
    @StringRes textRes: Int? = null,
    text: String? = null,
    params: CoreTextParams,
) =
    key(textRes, text, params) {
        AndroidView(
            factory = { ctx -> createTextView(params, textRes, text, ctx) },
            modifier = modifier,
        )
    }

/**
 * Resource text wins over the plain string when both are given. Each null params field leaves the
 * view's own setting alone, but gravity is always applied.
 */
fun createTextView(params: CoreTextParams, @StringRes textRes: Int?, text: String?, context: Context): TextView {
    val style = params.styleResId
    return (if (style != null) TextView(context, null, style) else TextView(context))
        .apply {
            if (textRes != null) {
                setText(textRes)
            } else {
                setText(text)
            }

            val fontColor = params.fontColor

            if (fontColor != null) {
                setTextColor(fontColor)
            }
            params.maxLines?.let {
                maxLines = it
                // Only a limit of exactly 1 also calls setLines(1). Any other limit sets maxLines
                // alone.
                if (it == 1) setLines(1)
            }
            setGravity(params.gravity)

            val textSizeSp = params.textSizeSp
            if (textSizeSp != null) {
                setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp.toFloat())
            }
            val minTextSizeSp = params.minTextSizeSp
            val maxTextSizeSp = params.maxTextSizeSp
            // Auto-size only when both bounds are known, falling back to the fixed text size for a missing bound
            if (minTextSizeSp != null && maxTextSizeSp != null || textSizeSp != null && (minTextSizeSp != null || maxTextSizeSp != null)) {
                // Example: min 12, max null and textSizeSp 16 give uniform auto-size from 12 to 16
                // sp in 1 sp steps.
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    this,
                    minTextSizeSp ?: textSizeSp!!,
                    maxTextSizeSp ?: textSizeSp!!,
                    1,
                    TypedValue.COMPLEX_UNIT_SP,
                )
            }
        }
}
