/*
 * Declares a Gson TypeToken that captures JSONObject as a full runtime type.
 */
package com.dorderio.app.fragments.template

import com.google.gson.reflect.TypeToken

import org.json.JSONObject

private class CreateProjectJsonTypeToken : TypeToken<JSONObject>()
