package com.dorderio.app.utilities.test

import android.view.MenuItem
import android.view.View
import androidx.core.view.MenuItemCompat

/**
 * A key identifying app views in UI tests, derived from the class name unless a custom key is given
 * Use [set] to set the key as a content description for app views or menu items
 */
open class TestKey(
        customKey: String? = null
) {
    /**
     * For a nested object like audioPicker.button.addAudio, the class name's '$' separators become
     * dots, giving "audioPicker.button.addAudio".
     */
    val baseKey: String =
            customKey ?: javaClass.name
                    .substringAfter("com.dorderio.app.utilities.test.")
                    .replace('$', '.')

    /**
     * Evaluated once at construction from baseKey.
     */
    open val key: String = baseKey

    /**
     * Set key for a [view] as a content description
     */
    open fun set(view: View?) {
        view?.contentDescription = key
    }

    open fun set(item: MenuItem?) {
        item?.let { MenuItemCompat.setContentDescription(it, key) }
    }
}
