/*
 * Android dismiss listener bound to one EditProfileActivity that forwards the activity and the
 * dismissed dialog to EditProfileActivity.onCreate$lambda$0.
 */
package com.dorderio.app.activity.main;

import android.content.DialogInterface;

public final class EditProfileDismissListener implements DialogInterface.OnDismissListener {
    public final EditProfileActivity activity;

    public EditProfileDismissListener(EditProfileActivity editProfileActivity) {
        this.activity = editProfileActivity;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        EditProfileActivity.onCreate$lambda$0(this.activity, dialogInterface);
    }
}
