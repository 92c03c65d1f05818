/*
 * Calls closeConnection on the given connection, whose non-null type rules out null.
 */
package com.dorderio.app.utilities

import com.dorderio.core.util.closeConnection
import java.net.HttpURLConnection

suspend fun closePingUrlConnection(connection: HttpURLConnection)  {
    connection.closeConnection()
}
