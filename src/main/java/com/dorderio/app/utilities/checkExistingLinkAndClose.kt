/*
 * Passes the caller and the refs' current connection and status code to a suspending completion,
 * and closes that connection only when the completion returns false.
 */
package com.dorderio.app.utilities

import com.dorderio.core.util.closeConnection
import java.net.HttpURLConnection
import kotlin.jvm.internal.Ref

suspend fun checkExistingLinkAndClose(
  completion: suspend (Any?, HttpURLConnection?, Any?) -> Boolean,
  caller: Any?,
  connection: Ref.ObjectRef<HttpURLConnection?>,
  statusCode: Ref.ObjectRef<Any?>
) {
  if (!completion(caller, connection.element, statusCode.element))
    connection.element?.closeConnection()
}
