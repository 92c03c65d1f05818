/*
 * Builds a Typeface from a font file and hands it, with the extension, file and extras, to
 * TtfFileHandler, which is invoked on the runWithRef receiver of ref.
 */
package com.dorderio.app.utilities

import android.graphics.Typeface
import android.os.Bundle
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.WeakRefHolder
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.runWithRef
import java.io.File
import java.util.concurrent.CancellationException

suspend fun loadTtfFont(ref: WeakRefHolder<ToolbarActivity>, file: File, extension: String,
                        extras: Bundle) {
    val f = try {
        Typeface.createFromFile(file)
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        logThrowable(5, t)
        null
    }
    ref.runWithRef {
        TtfFileHandler(f, extension, file, extras)(this)
    }
}
