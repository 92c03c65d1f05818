package com.dorderio.app.model

import com.google.gson.reflect.TypeToken

/**
 * Lets Gson parse into plain maps and lists before retyping.
 */
class UntypedTypeToken : TypeToken<Any>()
