/*
 * A Gson type token for Any, which captures the same type as UntypedTypeTokenB.
 */
package com.dorderio.app

import com.google.gson.reflect.TypeToken

class UntypedTypeTokenD: TypeToken<Any>()
