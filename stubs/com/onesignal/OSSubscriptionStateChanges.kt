// Stand-in for OneSignal 4's subscription state types (com.onesignal:OneSignal, not served here).
package com.onesignal

class OSSubscriptionStateChanges(val from: OSSubscriptionState, val to: OSSubscriptionState)

class OSSubscriptionState(val userId: String?, val pushToken: String?, val isSubscribed: Boolean)

class OSDeviceState(val userId: String?)
