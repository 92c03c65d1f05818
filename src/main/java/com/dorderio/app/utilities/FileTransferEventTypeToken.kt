/*
 * Gson type token for reading FileTransferEvent values.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.FileTransferEvent
import com.google.gson.reflect.TypeToken

/**
 * Subclassing captures FileTransferEvent as the type Gson reads.
 */
class FileTransferEventTypeToken : TypeToken<FileTransferEvent>()
