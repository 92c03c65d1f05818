/*
 * Reads whatever connection the shared ref holds at call time and calls closeConnection on it,
 * skipping null.
 */
package com.dorderio.app.utilities

import com.dorderio.core.util.closeConnection
import java.net.HttpURLConnection
import kotlin.jvm.internal.Ref

suspend fun closeExistingLinkConnection(connection: Ref.ObjectRef<HttpURLConnection?>) {
    connection.element?.closeConnection()
}
