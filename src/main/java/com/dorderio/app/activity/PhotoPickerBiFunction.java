/*
 * Kotlin two-argument function that casts old and new MediaPickerState values and returns
 * PhotoPickerActivity.areItemsSame for the pair.
 */
package com.dorderio.app.activity;

import com.dorderio.app.fragments.create.MediaPickerState;

import kotlin.jvm.functions.Function2;

public final class PhotoPickerBiFunction implements Function2 {
    public PhotoPickerBiFunction() {}

    @Override
    public final Object invoke(Object oldItem, Object newItem) {
        return PhotoPickerActivity.areItemsSame((MediaPickerState) oldItem, (MediaPickerState) newItem);
    }

    public PhotoPickerBiFunction(int i) {}
}
