/*
 * OneSignal tags callback that forwards the JSONObject it receives in tagsAvailable to
 * UtilsKt.handleOneSignalResponse; it keeps no state.
 */
package com.dorderio.app.utilities;

import com.onesignal.OneSignal;

import org.json.JSONObject;

public final class OneSignalResultHandler implements OneSignal.OSGetTagsHandler {
    public OneSignalResultHandler() {
    }

    public OneSignalResultHandler(int i) {
    }

    @Override
    public final void tagsAvailable(JSONObject json) {
        UtilsKt.handleOneSignalResponse(json);
    }}
