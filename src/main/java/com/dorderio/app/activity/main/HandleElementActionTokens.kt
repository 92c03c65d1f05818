package com.dorderio.app.activity.main

import com.dorderio.app.model.Media
import com.google.gson.reflect.TypeToken

/**
 * Holds Gson type tokens for reading a Media object or an untyped value.
 */
internal object HandleElementActionTokens {
  class MediaTypeToken : TypeToken<Media>()
  class ObjectTypeToken : TypeToken<Any>()
}
