/*
 * Maps a ScreenFragment to the result of DesignEditorActivity.getFragmentTitle, casting the single
 * argument before delegating.
 */
package com.dorderio.app.activity.main;

import com.dorderio.core.fragment.ScreenFragment;

import kotlin.jvm.functions.Function1;

public final class ScreenFragmentFunction implements Function1 {
    public ScreenFragmentFunction() {
    }

    public ScreenFragmentFunction(int i) {
    }
    
    @Override
    public final Object invoke(Object it) {
        return DesignEditorActivity.getFragmentTitle((ScreenFragment) it);
    }
}
