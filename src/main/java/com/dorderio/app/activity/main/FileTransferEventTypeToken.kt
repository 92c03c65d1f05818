/*
 * Subclassing TypeToken lets Gson read the FileTransferEvent type at runtime.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.FileTransferEvent
import com.google.gson.reflect.TypeToken

class FileTransferEventTypeToken : TypeToken<FileTransferEvent>()
