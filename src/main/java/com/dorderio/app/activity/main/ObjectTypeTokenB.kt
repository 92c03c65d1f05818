/*
 * Gson TypeToken subclass capturing Any through its generic supertype argument.
 */
package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken

class ObjectTypeTokenB : TypeToken<Any>()
