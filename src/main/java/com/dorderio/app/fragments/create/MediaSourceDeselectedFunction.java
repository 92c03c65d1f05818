package com.dorderio.app.fragments.create;

import yb.o_2;

/**
 * Deselection callback; the first argument must be the picker and the second a String.
 */
public final class MediaSourceDeselectedFunction implements o_2 {
    public MediaSourceDeselectedFunction() {}

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return MediaSourcePicker.onSourceDeselected((MediaSourcePicker) obj, (String) obj2);
    }

    public MediaSourceDeselectedFunction(int i) {}
}
