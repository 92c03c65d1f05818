package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken

/**
 * Lets Gson parse any JSON into generic maps and lists.
 */
class ObjectTypeToken : TypeToken<Any>()
