package com.dorderio.app.widget.stickerView

import com.dorderio.core.util.useSuspending
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream

/** Copies this stream into [file], closing both streams afterwards. */
private suspend fun ByteArrayInputStream.writeToFile(file: File) = useSuspending { bis -> FileOutputStream(file).useSuspending { fos -> bis.copyTo(fos) } }
