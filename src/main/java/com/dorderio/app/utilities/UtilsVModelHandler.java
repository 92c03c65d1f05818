/*
 * Stateless callback that casts its argument to OurAd and returns UtilsKt.handleAd for it; other
 * types throw ClassCastException.
 */
package com.dorderio.app.utilities;

import com.dorderio.app.model.OurAd;

import kotlin.jvm.functions.Function1;

public final class UtilsVModelHandler implements Function1 {
    public UtilsVModelHandler() {
    }

    public UtilsVModelHandler(int i) {
    }

    @Override
    public final Object invoke(Object obj) {
        return UtilsKt.handleAd((OurAd) obj);
    }}
