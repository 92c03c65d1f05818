/*
 * One-argument Kotlin function that casts its argument to ImageView and returns the result of
 * ExportOverview.PageViewHolder.squareViewWidth for it.
 */
package com.dorderio.app.fragments;

import android.widget.ImageView;

import kotlin.jvm.functions.Function1;

public final class PicassoImageViewFunction implements Function1 {
    public PicassoImageViewFunction() {}

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return ExportOverview.PageViewHolder.squareViewWidth((ImageView) obj);
    }

    public PicassoImageViewFunction(int i10) {}
}
