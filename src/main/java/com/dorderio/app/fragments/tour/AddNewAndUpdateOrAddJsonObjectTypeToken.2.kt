package com.dorderio.app.fragments.tour

import org.json.JSONObject

/**
 * Concrete TypeToken subclass capturing JSONObject as its type argument.
 */
class AddNewAndUpdateOrAddJsonObjectTypeToken : com.google.gson.reflect.TypeToken<JSONObject>()
