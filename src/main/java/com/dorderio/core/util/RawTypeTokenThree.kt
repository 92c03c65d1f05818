/*
 * Gson TypeToken subclass whose captured type is Any, without members.
 */
package com.dorderio.core.util

import com.google.gson.reflect.TypeToken

class RawTypeTokenThree : TypeToken<Any>() {

}
