package com.dorderio.app.activity.main

import com.dorderio.app.model.Media
import com.google.gson.reflect.TypeToken

/**
 * Gson type token for deserializing a single Media object.
 */
private class MediaTypeToken : TypeToken<Media>()
