/*
 * Captures the generic list-of-entries type so Gson can deserialize it.
 */
package com.dorderio.app.model

import com.google.gson.reflect.TypeToken

class StickerListToken : TypeToken<List<ElementData.ElementEntry>>()
