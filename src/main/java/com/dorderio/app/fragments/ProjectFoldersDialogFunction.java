/*
 * Kotlin one-argument callback that casts the argument to DialogInterface, passes it to
 * ProjectFolders.ignoreDialogCancel, and returns Unit.INSTANCE whatever that call returns.
 */
package com.dorderio.app.fragments;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class ProjectFoldersDialogFunction implements Function1 {
    public ProjectFoldersDialogFunction() {}

    @Override
    public final Object invoke(Object dialog) {
        ProjectFolders.ignoreDialogCancel((DialogInterface) dialog);
        return kotlin.Unit.INSTANCE;
    }

    public ProjectFoldersDialogFunction(int i) {}
}
