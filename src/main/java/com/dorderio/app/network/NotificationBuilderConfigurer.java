/*
 * Supplies a Function1 that accepts a NotificationCompat.Builder, changes nothing on it and
 * returns Unit.
 */
package com.dorderio.app.network;

import androidx.core.app.NotificationCompat;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class NotificationBuilderConfigurer implements Function1 {
    public NotificationBuilderConfigurer() {}

    @Override
    public final Object invoke(Object p0) {
        // The cast still throws ClassCastException for other types.
        NotificationCompat.Builder it = (NotificationCompat.Builder) p0;
        return Unit.INSTANCE;
    }

    public NotificationBuilderConfigurer(int i) {}
}
