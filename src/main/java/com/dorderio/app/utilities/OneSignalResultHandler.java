package com.dorderio.app.utilities;

import com.onesignal.OneSignal;

import org.json.JSONObject;

/**
 * OneSignal JSON callback; passes each received object straight to
 * UtilsKt.handleOneSignalResponse.
 */
public final class OneSignalResultHandler implements OneSignal.s0_2 {
    public OneSignalResultHandler() {
    }

    public OneSignalResultHandler(int i) {
    }

    @Override
    public final void a(JSONObject json) {
        UtilsKt.handleOneSignalResponse(json);
    }}
