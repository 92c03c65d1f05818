package com.dorderio.app.network

import android.graphics.RectF
import com.google.gson.reflect.TypeToken

class PdfImportService {
    /**
     * Subclasses pin a generic type at compile time so Gson can read it back at runtime despite
     * erasure.
     */
    class ObjectTypeToken : TypeToken<Any>()
    class RectFTypeToken : TypeToken<RectF>()
    class StringListTypeToken : TypeToken<List<String>>()
    class ObjectTypeTokenAlt : TypeToken<Any>()
}
