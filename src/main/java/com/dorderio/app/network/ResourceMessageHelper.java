/*
 * Shows a toast for a resource id by forwarding to ToasterKt.showToastRes, with the context passed
 * first.
 */
package com.dorderio.app.network;

import android.content.Context;

import com.dorderio.core.util.ToasterKt;

public final class ResourceMessageHelper {
    public static void showMessage(int resId, Context context) {
        ToasterKt.showToastRes(context, resId);
    }
}
