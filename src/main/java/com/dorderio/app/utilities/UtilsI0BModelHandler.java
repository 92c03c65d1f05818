/*
 * Stateless callback that casts its argument to OurAd and returns UtilsKt.evaluateAd for it; other
 * types throw ClassCastException.
 */
package com.dorderio.app.utilities;

import com.dorderio.app.model.OurAd;

import kotlin.jvm.functions.Function1;

public final class UtilsI0BModelHandler implements Function1 {
    public UtilsI0BModelHandler() {
    }

    public UtilsI0BModelHandler(int i) {
    }

    @Override
    public final Object invoke(Object obj) {
        return UtilsKt.evaluateAd((OurAd) obj);
    }}
