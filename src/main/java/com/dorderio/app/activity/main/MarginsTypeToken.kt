/*
 * Lets Gson read back the Margins type when deserializing through a TypeToken.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Margins
import com.google.gson.reflect.TypeToken

class MarginsTypeToken : TypeToken<Margins>()
