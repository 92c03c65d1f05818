/*
 * Stateless callback that casts its argument to AlertBuilder and returns
 * UtilsKt$updateUserDetails$7.setupDialogButtons for it; other types throw ClassCastException.
 */
package com.dorderio.app.utilities;

import com.dorderio.core.util.AlertBuilder;

import kotlin.jvm.functions.Function1;

public final class UserDetailsSHandler implements Function1 {
    public UserDetailsSHandler() {
    }

    public UserDetailsSHandler(int i) {
    }

    @Override
    public final Object invoke(Object obj) {
        return UtilsKt$updateUserDetails$7.setupDialogButtons((AlertBuilder) obj);
    }}
