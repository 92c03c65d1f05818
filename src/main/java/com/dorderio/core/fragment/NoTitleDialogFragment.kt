/*
 * Dialog screen base whose dialog has no title: it applies STYLE_NO_TITLE with the current theme
 * just before the dialog is built.
 */
package com.dorderio.core.fragment

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment

abstract class NoTitleDialogFragment : DialogScreenFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        setStyle(DialogFragment.STYLE_NO_TITLE, theme)
        @Suppress("LeakingThis")
        return super.onCreateDialog(savedInstanceState)
    }
}
