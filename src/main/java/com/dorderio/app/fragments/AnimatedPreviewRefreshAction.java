/*
 * Zero-argument Kotlin function bound to one AnimatedPreview: every invoke calls refreshPreview on
 * that instance and returns Unit, so it fits callbacks that expect a Function0.
 */
package com.dorderio.app.fragments;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

public final class AnimatedPreviewRefreshAction implements Function0 {
    public final AnimatedPreview animatedPreview;

    public AnimatedPreviewRefreshAction(AnimatedPreview animatedPreview) {
        this.animatedPreview = animatedPreview;
    }

    @Override
    public final Object invoke() {
        animatedPreview.refreshPreview();
        return Unit.INSTANCE;
    }
}
