/*
 * Gson type token for reading and writing FileTransferEvent values.
 */
package com.dorderio.app.network

import com.dorderio.app.model.FileTransferEvent
import com.google.gson.reflect.TypeToken

class ModelTypeToken : TypeToken<FileTransferEvent>()
