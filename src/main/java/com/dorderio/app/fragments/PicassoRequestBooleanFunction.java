/*
 * Two-argument Kotlin function that forwards a Picasso RequestCreator and a Boolean, in that
 * order, to ExportOverview.PageViewHolder.fitCenterCrop and returns its result.
 */
package com.dorderio.app.fragments;

import com.squareup.picasso.RequestCreator;

import kotlin.jvm.functions.Function2;

public final class PicassoRequestBooleanFunction implements Function2 {
    public PicassoRequestBooleanFunction() {}

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        return ExportOverview.PageViewHolder.fitCenterCrop((RequestCreator) obj, (Boolean) obj2);
    }

    public PicassoRequestBooleanFunction(int i10) {}
}
