/*
 * Captures the generic type of a video source list for Gson, which a plain class reference would
 * lose.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import com.google.gson.reflect.TypeToken

class EditorElementListTypeToken : TypeToken<List<EditorElement.VideoSource>>()
