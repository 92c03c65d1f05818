/*
 * Gson TypeToken subclass that captures the generic List<PendingDesignRequest> type at runtime.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.PendingDesignRequest
import com.google.gson.reflect.TypeToken

internal class RequestListTypeToken : TypeToken<List<PendingDesignRequest>>()
