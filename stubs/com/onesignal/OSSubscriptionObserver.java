// Stand-in for OneSignal 4's OSSubscriptionObserver (com.onesignal:OneSignal, not served here).
package com.onesignal;

public interface OSSubscriptionObserver {
    void onOSSubscriptionChanged(OSSubscriptionStateChanges stateChanges);
}
