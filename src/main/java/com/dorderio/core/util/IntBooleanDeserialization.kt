/*
 * A Gson deserializer for Boolean that reads "true" or "false" text in any case, or a number where
 * only a value above zero means true. It is attached through registerBooleanAdapter. Parse
 * failures are logged at level 5 and give null, while CancellationException is rethrown so
 * coroutine cancellation is not swallowed.
 */
package com.dorderio.core.util

import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type
import java.util.concurrent.CancellationException

object IntBooleanDeserialization : JsonDeserializer<Boolean> {

  fun registerBooleanAdapter(gsonBuilder: GsonBuilder): GsonBuilder {
    return gsonBuilder.registerTypeAdapter(Boolean::class.java, this)
  }

  /**
   * A null element skips the let block and yields null.
   */
  override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): Boolean? =
    json?.let {
      return try {
        val value = json.asString.toLowerCaseLocaleIndependent()
        when {
          value.equals("true", ignoreCase = true) -> true
          value.equals("false", ignoreCase = true) -> false
          else ->
            // Numeric values count as true when positive
            try {
              // For example "3" gives true, "0" or "-1" give false, and "yes" makes asInt throw,
              // which is logged and gives null.
              json.asInt > 0
            } catch (e: CancellationException) {
              throw e
            } catch (e: Throwable) {
              logThrowable(5, e)
              null
            }
        }
      } catch (e: CancellationException) {
        throw e
      } catch (e: Throwable) {
        // This catch covers asString failing, as on a JSON object or array.
        logThrowable(5, e)
        null
      }
    }

}
