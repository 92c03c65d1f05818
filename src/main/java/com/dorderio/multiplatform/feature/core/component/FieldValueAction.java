/*
 * Binds one ArtStyle to a one-argument callback: invoke hands the stored value to onValueChange,
 * discards that callback's result and returns Unit.INSTANCE, fitting a no-argument Function0 slot.
 */
package com.dorderio.multiplatform.feature.core.component;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import app.ai.config.ArtStyle;

import kotlin.jvm.functions.Function0;

public final class FieldValueAction implements Function0 {
    public final Function1 onValueChange;
    public final ArtStyle value;

    public FieldValueAction(Function1 onValueChange, ArtStyle value) {
        this.onValueChange = onValueChange;
        this.value = value;
    }

    @Override
    public final Object invoke() {
        this.onValueChange.invoke(this.value);
        return Unit.INSTANCE;
    }
}
