/*
 * Two-argument Kotlin function that casts its arguments to an ImageView and a Boolean and returns
 * the result of UserProfile.DefaultImpls.fitInto on them.
 */
package com.dorderio.app.fragments;

import android.widget.ImageView;

import kotlin.jvm.functions.Function2;

public final class UserProfileImageToggleFunction implements Function2 {
    public UserProfileImageToggleFunction() {}

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        return UserProfile.DefaultImpls.fitInto((ImageView) obj, (Boolean) obj2);
    }

    public UserProfileImageToggleFunction(int i10) {}
}
