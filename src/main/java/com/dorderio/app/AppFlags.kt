package com.dorderio.app

/** Flags about where and how the app may take payments. */
object AppFlags {

    /** The app was not installed from Google Play, so Play's payment sheets are not offered. */
    val restrictedStore: Boolean
        get() = Dorderio.getSourceName() != "com.android.vending"

    /** The server's settings turn in-app payments off for this user. */
    val restrictedPayments: Boolean
        get() = Dorderio.pushData?.optBoolean("payments_restricted", false) == true
}
