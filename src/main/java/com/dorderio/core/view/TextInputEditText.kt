/*
 * Text input field whose constructors set the custom font and edit text colours. On API 26 and 27
 * they also switch it to software drawing. The field keeps the start icon of its enclosing
 * TextInputLayout in step with its own drawable state. It reapplies the text style on attach. It
 * passes any new background through the layout's roundCutOut when a layout is found.
 */
package com.dorderio.core.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import android.view.View
import com.dorderio.core.util.CustomFont
import com.dorderio.core.util.applyTextStyleOnAttach
import com.dorderio.core.util.findTextInputLayout
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.tintTextViewColors
import com.google.android.material.textfield.roundCutOut
import java.util.concurrent.CancellationException

open class TextInputEditText : com.google.android.material.textfield.TextInputEditText {

    constructor(context: Context) : super(context) {
        setupView(context)
    }

    private fun setupView(ctx: Context) {
        // Only API levels 26 and 27 get a software layer, and all other levels keep the default
        // layer type.
        if (Build.VERSION.SDK_INT in 26..27) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }

        CustomFont.applyFont(this)
        tintTextViewColors(ctx, forEdit = true)
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()

        try {
            findTextInputLayout()?.startIconDrawable?.let {
                // setState returns true only when the icon's look changed, so a redraw is
                // requested only then.
                if (it.setState(drawableState)) {
                    invalidate()
                    findTextInputLayout()?.startIconDrawable?.invalidateSelf()
                }
            }
        } catch (e: Throwable) {
            // Errors here are logged and not thrown, so a failed icon update does not break the
            // state change.
            if (e is CancellationException) throw e
            logThrowable(2, e)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        applyTextStyleOnAttach(forEdit = true)
    }

    /**
     * Without an enclosing TextInputLayout the background is set unchanged.
     */
    override fun setBackground(background: Drawable?) {
        super.setBackground(
                findTextInputLayout()?.roundCutOut(background) ?:
                background
        )
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setupView(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setupView(context)
    }
}
