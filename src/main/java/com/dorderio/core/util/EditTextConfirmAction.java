/*
 * Captures an EditText, a confirm callback and an AlertDialog, and on invoke hands all three to
 * DialogUtils.submitEditText before returning Unit.
 */
package com.dorderio.core.util;

public final class EditTextConfirmAction implements kotlin.jvm.functions.Function0 {
    public final android.widget.EditText editText;
    public final kotlin.jvm.functions.Function1 onConfirm;
    public final androidx.appcompat.app.AlertDialog dialog;

    public EditTextConfirmAction(android.widget.EditText editText, kotlin.jvm.functions.Function1 onConfirm, androidx.appcompat.app.AlertDialog dialog) {
        this.editText = editText;
        this.onConfirm = onConfirm;
        this.dialog = dialog;
    }

    @Override
    public final Object invoke() {
        android.widget.EditText et = this.editText;
        kotlin.jvm.functions.Function1 onOk = this.onConfirm;
        androidx.appcompat.app.AlertDialog ad = this.dialog;
        // The arguments go in the order field, callback, dialog. EditTextConfirmClickListener
        // makes the same call, so a Function0 caller and a view click take one submit path.
        com.dorderio.core.util.DialogUtils.submitEditText(et, onOk, ad);
        return kotlin.Unit.INSTANCE;
    }
}
