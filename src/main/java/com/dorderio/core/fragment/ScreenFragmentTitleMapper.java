/*
 * One-argument function that casts its input to ScreenFragment and returns
 * ScreenFragment.isChildScreen's result for it as an Object.
 */
package com.dorderio.core.fragment;

import kotlin.jvm.functions.Function1;

public final class ScreenFragmentTitleMapper implements Function1 {
    public ScreenFragmentTitleMapper() {
    }

    public ScreenFragmentTitleMapper(int i) {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return ScreenFragment.isChildScreen((ScreenFragment) obj);
    }
}
