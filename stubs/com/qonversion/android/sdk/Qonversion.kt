// Stand-in for the Qonversion SDK (io.qonversion.android.sdk, not served here): identity and user properties are kept in memory and logged; nothing is sent and no purchase is granted.
package com.qonversion.android.sdk

import android.util.Log
import com.qonversion.android.sdk.dto.properties.QUserPropertyKey
import java.util.concurrent.ConcurrentHashMap

class Qonversion private constructor() {

    @Volatile
    private var identityId: String? = null

    private val userProperties = ConcurrentHashMap<QUserPropertyKey, String>()

    fun identify(userID: String) {
        identityId = userID
        Log.i(TAG, "identified")
    }

    fun logout() {
        identityId = null
        userProperties.clear()
        Log.i(TAG, "logged out")
    }

    fun setUserProperty(key: QUserPropertyKey, value: String) {
        userProperties[key] = value
    }

    /** There is no Qonversion backend to send the device's purchases to; the request is logged. */
    fun syncPurchases() {
        Log.i(TAG, "purchase sync requested; no Qonversion backend in this build")
    }

    companion object {
        private const val TAG = "Qonversion"

        @JvmStatic
        val shared: Qonversion by lazy { Qonversion() }
    }
}
