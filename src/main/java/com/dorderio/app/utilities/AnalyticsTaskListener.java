/*
 * Play services completion listener that forwards each finished task, successful or failed, to
 * Analytics.onInstanceIdComplete without inspecting it.
 */
package com.dorderio.app.utilities;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class AnalyticsTaskListener implements OnCompleteListener {
    public AnalyticsTaskListener() {
    }

    public AnalyticsTaskListener(int i) {
    }

    @Override // com.google.android.gms.tasks.OnCompleteListener
    public final void onComplete(Task task) {
        Analytics.onInstanceIdComplete(task);
    }
}
