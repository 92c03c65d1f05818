/*
 * Gson type token that captures the Size model type.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Size
import com.google.gson.reflect.TypeToken

class SizeTypeToken3 : TypeToken<Size>()
