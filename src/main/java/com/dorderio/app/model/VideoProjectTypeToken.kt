/*
 * Subclasses Gson's TypeToken to capture VideoProject for JSON parsing.
 */
package com.dorderio.app.model

import com.google.gson.reflect.TypeToken

class VideoProjectTypeToken : TypeToken<VideoProject>()
