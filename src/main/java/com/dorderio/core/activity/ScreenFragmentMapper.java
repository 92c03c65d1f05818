/*
 * One-argument Kotlin function that casts its input to ScreenFragment and returns
 * ToolbarActivity.mapFragment's result for it.
 */
package com.dorderio.core.activity;

import com.dorderio.core.fragment.ScreenFragment;

import kotlin.jvm.functions.Function1;

public final class ScreenFragmentMapper implements Function1 {
    public ScreenFragmentMapper() {
    }

    public ScreenFragmentMapper(int i) {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return ToolbarActivity.mapFragment((ScreenFragment) obj);
    }
}
