/*
 * Lets closeConnection be called on a nullable connection; null simply does nothing.
 */
package com.dorderio.app.utilities

import com.dorderio.core.util.closeConnection
import java.net.HttpURLConnection

private suspend fun HttpURLConnection?.closeConnection()  = this?.closeConnection()
