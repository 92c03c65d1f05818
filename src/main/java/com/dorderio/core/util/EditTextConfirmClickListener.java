/*
 * View.OnClickListener that passes its captured EditText, confirm callback and AlertDialog to
 * DialogUtils.submitEditText on each click.
 */
package com.dorderio.core.util;

public final class EditTextConfirmClickListener implements android.view.View.OnClickListener {
    public final android.widget.EditText editText;
    public final kotlin.jvm.functions.Function1 onConfirm;
    public final androidx.appcompat.app.AlertDialog dialog;

    public EditTextConfirmClickListener(android.widget.EditText editText, kotlin.jvm.functions.Function1 onConfirm, androidx.appcompat.app.AlertDialog dialog) {
        this.editText = editText;
        this.onConfirm = onConfirm;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(android.view.View v) {
        android.widget.EditText et = this.editText;
        kotlin.jvm.functions.Function1 onOk = this.onConfirm;
        androidx.appcompat.app.AlertDialog ad = this.dialog;
        // The clicked view v is not used here; which field is read and which dialog is acted on
        // depend only on the values fixed at construction.
        com.dorderio.core.util.DialogUtils.submitEditText(et, onOk, ad);
    }
}
