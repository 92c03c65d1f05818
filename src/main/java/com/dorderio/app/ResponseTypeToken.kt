/*
 * A Gson type token that keeps FileTransferEvent.ResponseData as a runtime type for
 * deserialization.
 */
package com.dorderio.app

import com.dorderio.app.model.FileTransferEvent
import com.google.gson.reflect.TypeToken

class ResponseTypeToken : TypeToken<FileTransferEvent.ResponseData>()
