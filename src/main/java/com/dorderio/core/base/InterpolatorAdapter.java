/*
 * Adapts UiKt.easeInOutQuad to Android's Interpolator by mapping each elapsed fraction, normally
 * from 0 to 1, through that easing function.
 */
package com.dorderio.core.base;

import android.view.animation.Interpolator;

public final class InterpolatorAdapter implements Interpolator {
    public InterpolatorAdapter() {
    }

    public InterpolatorAdapter(int i) {
    }

    @Override // android.animation.TimeInterpolator
    public final float getInterpolation(float f2) {
        return UiKt.easeInOutQuad(f2);
    }
}
