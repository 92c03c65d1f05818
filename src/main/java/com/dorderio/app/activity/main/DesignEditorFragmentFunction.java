/*
 * Adapts DesignEditorActivity.handleFragment to a Kotlin one-argument function over
 * ScreenFragment; an argument of any other type fails the cast with ClassCastException.
 */
package com.dorderio.app.activity.main;

import com.dorderio.core.fragment.ScreenFragment;

import kotlin.jvm.functions.Function1;

public final class DesignEditorFragmentFunction implements Function1 {
    public DesignEditorFragmentFunction() {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return DesignEditorActivity.handleFragment((ScreenFragment) obj);
    }

    public DesignEditorFragmentFunction(int i) {
    }
}
