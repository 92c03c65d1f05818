/*
 * Stores a SharpDrawable and sets it on whichever ImageView it is invoked with.
 */
package com.dorderio.app.utilities

import android.widget.ImageView
import com.pixplicity.sharp.SharpDrawable

internal class ReloadedCompanyLogoDrawableSetter(val drawable: SharpDrawable) {

    suspend operator fun invoke(view: ImageView) {
        view.setImageDrawable(drawable)
    }
}
