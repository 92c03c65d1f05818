/*
 * Calls closeConnection on the given connection, and skips the call when it is null.
 */
package com.dorderio.app.utilities

import com.dorderio.core.util.closeConnection
import java.net.HttpURLConnection

suspend fun closeStatusCodeConnectionThird(connection: HttpURLConnection?) {
    connection?.closeConnection()
}
