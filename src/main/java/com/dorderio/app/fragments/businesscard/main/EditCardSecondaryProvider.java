package com.dorderio.app.fragments.businesscard.main;

import kotlin.jvm.functions.Function0;

/**
 * A no-argument function that returns the result of EditCard.NestedColorPicker.createSecondary();
 * it holds no state, so either constructor gives an equivalent instance.
 */
public final class EditCardSecondaryProvider implements Function0 {
    public EditCardSecondaryProvider() {
    }

    @Override
    public final Object invoke() {
        return EditCard.NestedColorPicker.createSecondary();
    }

    public EditCardSecondaryProvider(int i) {
    }
}
