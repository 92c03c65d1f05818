/*
 * Android dismiss listener for one DesignEditorActivity that forwards each dismissal to
 * clearActiveDialog$lambda$1.
 */
package com.dorderio.app.activity.main;

import android.content.DialogInterface;

public final class DesignEditorDismissListener implements DialogInterface.OnDismissListener {
    public final DesignEditorActivity activity;

    public DesignEditorDismissListener(DesignEditorActivity designEditorActivity) {
        this.activity = designEditorActivity;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        // The dismissed dialog is dropped and null goes in its place, so the callee never learns
        // which dialog closed.
        DesignEditorActivity.clearActiveDialog$lambda$1(this.activity, null);
    }
}
