package com.dorderio.app.utilities

import com.dorderio.core.util.closeConnection
import java.net.HttpURLConnection

/**
 * A null connection is a no-op, so callers may pass one that was never opened.
 */
suspend fun closePingConnectionRetry(connection: HttpURLConnection?) {
    // Any error returned while closing is ignored
    connection?.closeConnection()
}
