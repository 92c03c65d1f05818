/*
 * Holds one View and, on invoke, passes it with the argument cast to ApiResult to
 * BrandKitField.handleResult.
 */
package com.dorderio.app.model;

import android.view.View;

import com.dorderio.app.network.ApiResult;

import kotlin.jvm.functions.Function1;

public final class BrandKitViewConsumer implements Function1 {
    public final View view;

    public BrandKitViewConsumer(View view1) {
        view = view1;
    }
    @Override
    public final Object invoke(Object p0) {
        BrandKitField.handleResult(view, (ApiResult) p0);
        // The result is a fixed Boolean.TRUE, returned whenever handleResult completes without
        // throwing.
        return java.lang.Boolean.TRUE;
    }
}
