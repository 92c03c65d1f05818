/*
 * Sets the shared mutable boolean back to false whenever the dialog it listens to is dismissed.
 */
package com.dorderio.app.fragments.editor

import android.content.DialogInterface
import kotlin.jvm.internal.Ref

class FlagResetOnDismiss(private val flag: Ref.BooleanRef) : DialogInterface.OnDismissListener {

    override fun onDismiss(dialog: DialogInterface) {
        flag.element = false
    }

}
