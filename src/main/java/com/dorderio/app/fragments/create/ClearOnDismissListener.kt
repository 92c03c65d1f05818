/*
 * Clears the shared dialog reference when the dialog is dismissed, so holders of the Ref stop
 * pointing at a closed dialog.
 */
package com.dorderio.app.fragments.create

import android.content.DialogInterface
import kotlin.jvm.internal.Ref

class ClearOnDismissListener<T>(val dialogRef: Ref.ObjectRef<T?>) : DialogInterface.OnDismissListener {
        override fun onDismiss(dialog: DialogInterface?) {
            dialogRef.element = null
        }
}
