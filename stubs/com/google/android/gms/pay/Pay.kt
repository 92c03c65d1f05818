// Stand-in for Google Pay's wallet API (play-services-pay, not served here): the Pay API is not connected in this build, so availability checks fail with API_NOT_CONNECTED.
package com.google.android.gms.pay

import android.content.Context
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object Pay {
    @JvmStatic
    fun getClient(context: Context): PayClient = UnconnectedPayClient
}

interface PayClient {
    fun getPayApiAvailabilityStatus(requestType: Int): Task<Int>
}

private object UnconnectedPayClient : PayClient {
    override fun getPayApiAvailabilityStatus(requestType: Int): Task<Int> =
        Tasks.forException(ApiException(Status(CommonStatusCodes.API_NOT_CONNECTED, "Pay API is not available in this build")))
}
