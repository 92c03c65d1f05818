/*
 * Reads the connection stored in the ref's element and calls closeConnection on it; a null element
 * is skipped.
 */
package com.dorderio.app.utilities

import com.dorderio.core.util.closeConnection
import java.net.HttpURLConnection
import kotlin.jvm.internal.Ref

suspend fun closePingUrlConnectionRef(connection: Ref.ObjectRef<HttpURLConnection?>) {
    connection.element?.closeConnection()
}
