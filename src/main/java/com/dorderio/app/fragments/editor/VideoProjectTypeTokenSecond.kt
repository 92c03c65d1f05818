/*
 * Gson type token for VideoProject, captured through this subclass's generic superclass.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.VideoProject
import com.google.gson.reflect.TypeToken

class VideoProjectTypeTokenSecond : TypeToken<VideoProject>()
