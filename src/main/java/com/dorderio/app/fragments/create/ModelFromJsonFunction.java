/*
 * A one-argument function that builds a new MlsResult from its argument cast to JSONObject; each
 * call returns a fresh instance.
 */
package com.dorderio.app.fragments.create;

import com.dorderio.app.model.MlsResult;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public final class ModelFromJsonFunction implements Function1 {
    public ModelFromJsonFunction() {
    }

    @Override
    public final Object invoke(Object p02) {
        return new MlsResult((JSONObject) p02);
    }

    public ModelFromJsonFunction(int i) {
    }
}
