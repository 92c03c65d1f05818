/*
 * Hostname verifier that delegates to OkHttp's standard check.
 */
package com.dorderio.app.network

import com.dorderio.app.AppConfig
import com.dorderio.core.util.debug
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLSession
import okhttp3.internal.tls.OkHostnameVerifier

object DebugHostnameVerifier : HostnameVerifier {
    override fun verify(hostname: String, session: SSLSession): Boolean {
        // All builds verify hostnames; non-production builds also log the outcome
        val verified = OkHostnameVerifier.verify(hostname, session)
        // The log happens only after verification.
        if (!AppConfig.prod) {
            debug("Certificate for $hostname verified: $verified")
        }
        // The delegate's result is returned unchanged, so logging never alters acceptance.
        return verified
    }
}
