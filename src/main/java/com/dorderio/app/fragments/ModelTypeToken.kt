/*
 * Captures the nullable FileTransferEvent type so Gson can deserialize it.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.FileTransferEvent
import com.google.gson.reflect.TypeToken

class ModelTypeToken : TypeToken<FileTransferEvent?>()
