/*
 * Two-argument function that casts its inputs to an ImageViewer and a Boolean, passes them to
 * ImageViewer.finishLoadingFor and returns its result.
 */
package com.dorderio.app.fragments.create;

import kotlin.jvm.functions.Function2;

public final class FinishLoadingFunction implements Function2 {
    public FinishLoadingFunction() {}

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ImageViewer.finishLoadingFor((ImageViewer) obj, (Boolean) obj2);
    }

    public FinishLoadingFunction(int i) {}
}
