package com.dorderio.app.widget;

/**
 * Supplier that returns VideoOptions.getExtensionRegex each time it is invoked, without caching.
 */
public final /* synthetic */ class VideoOptionsSecondProvider implements yb.a_2 {
    public VideoOptionsSecondProvider() {
    }

    public /* synthetic */ VideoOptionsSecondProvider(int i) {
    }

    @Override // yb.a_2
    public final Object invoke() {
        return VideoOptions.getExtensionRegex();
    }
}
