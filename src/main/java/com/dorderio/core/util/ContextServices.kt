package com.dorderio.core.util

import android.content.Context
import kotlin.jvm.internal.Intrinsics

object ContextServices {

    // Fails with the given parameter name when the context is missing and with the given message when the service is
    @JvmStatic
    fun getSystemService(context: Context?, parameterName: String, serviceName: String, message: String): Any? {
        // Throws when context is null, naming parameterName in the message.
        Intrinsics.checkNotNullParameter(context, parameterName)
        val systemService = context!!.getSystemService(serviceName)
        // Throws with message when the service lookup returns null, so a non-null value is always
        // returned.
        Intrinsics.checkNotNull(systemService, message)
        return systemService
    }

}
