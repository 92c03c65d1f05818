package com.dorderio.app.activity.main

import com.dorderio.app.model.Margins
import com.google.gson.reflect.TypeToken

/**
 * A subclass keeps Margins as a runtime type argument, which Gson reads despite erasure.
 */
internal class MarginsTypeToken : TypeToken<Margins>()
