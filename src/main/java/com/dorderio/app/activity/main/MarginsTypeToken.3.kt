package com.dorderio.app.activity.main

import com.dorderio.app.model.Margins
import com.google.gson.reflect.TypeToken

/**
 * Subclassing captures Margins as a reified type for Gson deserialization.
 */
class MarginsTypeToken : TypeToken<Margins>() {

}
