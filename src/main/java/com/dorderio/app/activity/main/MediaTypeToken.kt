/*
 * Captures the Media type as a Gson TypeToken for generic-aware deserialization.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Media
import com.google.gson.reflect.TypeToken

class MediaTypeToken : TypeToken<Media>()
