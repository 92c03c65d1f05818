/*
 * Reports whether a class name is among NotificationService's running service class names; a null
 * companion throws NullPointerException first.
 */
package com.dorderio.app.activity;

import com.dorderio.app.network.NotificationService;

public final class NotificationServiceKt {
    public static boolean containsNotificationType(NotificationService.Companion $this, String str) {
        $this.getClass();
        return NotificationService.getRunningServiceClassNames().contains(str);
    }
}
