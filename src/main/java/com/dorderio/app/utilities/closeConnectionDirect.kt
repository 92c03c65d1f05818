/*
 * Calls closeConnection on the given connection and does nothing when it is null.
 */
package com.dorderio.app.utilities

import com.dorderio.core.util.closeConnection
import java.net.HttpURLConnection

suspend fun closeConnectionDirect(connection: HttpURLConnection?) {
    connection?.closeConnection()
}
