/*
 * Subclasses Gson's TypeToken so the captured type is Any.
 */
package com.dorderio.app.viewmodel.qrcode

import com.google.gson.reflect.TypeToken

class AnyTypeToken: TypeToken<Any>()
