/*
 * Each invoke calls handleAction on the ToolbarActivity given to the constructor, then returns
 * Unit so Kotlin callers receive a value.
 */
package com.dorderio.app.utilities;

import com.dorderio.core.activity.ToolbarActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ToolbarObActionB implements Function0 {
    public final ToolbarActivity activity;

    public ToolbarObActionB(ToolbarActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        activity.handleAction();
        return Unit.INSTANCE;
    }}
