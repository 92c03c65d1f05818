/*
 * Reads the connection currently held in the shared ref and calls closeConnection on it, skipping
 * a null element.
 */
package com.dorderio.app.utilities

import com.dorderio.core.util.closeConnection
import java.net.HttpURLConnection
import kotlin.jvm.internal.Ref

suspend fun closeConnectionOnExistingLink(connection: Ref.ObjectRef<HttpURLConnection?>) {
  connection.element?.closeConnection()
}
