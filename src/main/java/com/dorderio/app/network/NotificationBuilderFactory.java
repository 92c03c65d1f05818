/*
 * Creates a platform Notification.Builder bound to the given context and channel id.
 */
package com.dorderio.app.network;

import android.app.Notification;
import android.content.Context;

public final class NotificationBuilderFactory {
    public static Notification.Builder createBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}
