/*
 * Wraps the name in a new BusEvent and passes it, together with delay, what and data, to
 * BusEvent.sendDelayed.
 */
package com.dorderio.app;

import com.dorderio.app.model.BusEvent;

public final class TaskSchedulerUtils {
    public static void scheduleTask(String name, long delay, int what, Object data) {
        BusEvent.sendDelayed(new BusEvent(name), delay, what, data);
    }
}
