/*
 * Captures the Size type so Gson can deserialize into it.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Size
import com.google.gson.reflect.TypeToken

class SizeTypeToken2 : TypeToken<Size>()
