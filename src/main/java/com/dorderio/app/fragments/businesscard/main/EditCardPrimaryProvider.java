package com.dorderio.app.fragments.businesscard.main;

import kotlin.jvm.functions.Function0;

/**
 * A no-argument function that returns the result of EditCard.NestedColorPicker.createPrimary(); it
 * holds no state, so either constructor gives an equivalent instance.
 */
public final class EditCardPrimaryProvider implements Function0 {
    public EditCardPrimaryProvider() {
    }

    @Override
    public final Object invoke() {
        return EditCard.NestedColorPicker.createPrimary();
    }

    public EditCardPrimaryProvider(int i) {
    }
}
