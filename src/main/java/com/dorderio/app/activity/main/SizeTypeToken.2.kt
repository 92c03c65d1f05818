package com.dorderio.app.activity.main

import com.dorderio.app.model.Size
import com.google.gson.reflect.TypeToken

/**
 * Gson type token used to read a Size.
 */
class SizeTypeToken : TypeToken<Size>()
