/*
 * Wraps SocialTargetPickerActivity.onCreate$lambda$0 as a one-argument function over an
 * AlertBuilder, returning that method's result unchanged.
 */
package com.dorderio.app.activity.main;

import com.dorderio.core.util.AlertBuilder;

import kotlin.jvm.functions.Function1;

public final class SocialTargetPickerFunction implements Function1 {
    public SocialTargetPickerFunction() {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return SocialTargetPickerActivity.onCreate$lambda$0((AlertBuilder) obj);
    }

    public SocialTargetPickerFunction(int i) {
    }
}
