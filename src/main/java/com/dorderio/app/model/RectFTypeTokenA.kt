/*
 * Gson TypeToken subclass holding the Android RectF type for reflection.
 */
package com.dorderio.app.model

import android.graphics.RectF

import com.google.gson.reflect.TypeToken

class RectFTypeTokenA : TypeToken<RectF>()
