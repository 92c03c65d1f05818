/*
 * Reads and writes one Instagram account record kept as JSON in userPrefs under a single key.
 * getUser parses the stored string into User with gson. If that fails only because of a duplicate
 * key, it retries once through a generic parse. Every other failure is logged and yields null,
 * except cancellation, which is rethrown. setUser writes to the same key, or removes it when given
 * null.
 */
package com.dorderio.app.utilities

import com.dorderio.core.base.edit2
import com.dorderio.core.base.gson
import com.dorderio.core.base.remove2
import com.dorderio.core.util.error
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.toJson
import com.dorderio.core.util.warn
import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import java.util.concurrent.CancellationException

object Instagram {
    /**
     * Returns null when nothing is stored, when the stored text is the empty object "{}", or when
     * both parse attempts fail. An empty object is skipped rather than parsed into a User with
     * every field null.
     */
    fun getUser(): User? {
        val preferences = userPrefs
        var user: Any? = null
        try {
            val string = preferences.getString("prefsKeyInstagramUser", null)
            if (string != null && string != "{}") {
                val type = InstagramUserTypeToken().type
                var result: Result<Any?> = try {
                    // CancellationException is rethrown so a cancelled coroutine stays cancelled
                    // and isn't recorded as a parse failure.
                    Result.success(gson.fromJson<Any?>(string, type))
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    Result.failure(t)
                }
                val failure = result.exceptionOrNull()
                if (failure != null) {
                    // Only the duplicate-key case gets a retry. It parses the text as a generic
                    // value, serialises that back to JSON, and parses the result as User; per the
                    // warning text, this drops the repeated keys.
                    if (failure is JsonSyntaxException && failure.message?.contains("duplicate key") == true) {
                        warn(Exception("Duplicate JSON key, falling back to remove duplicates and retry", failure))
                        result = try {
                            Result.success(
                                gson.fromJson(string, AnyTypeToken())?.let { gson.fromJson<Any?>(it.toJson(), type) }
                            )
                        } catch (e: CancellationException) {
                            throw e
                        } catch (t: Throwable) {
                            Result.failure(t)
                        }
                        val retryFailure = result.exceptionOrNull()
                        if (retryFailure == null) {
                            user = result.getOrNull()
                        } else {
                            // Only the string length is logged, not its content, and null is
                            // returned.
                            error(Exception("$type cannot be deserialized from stored value (${string.length} chars)", retryFailure))
                        }
                    } else {
                        error(Exception("$type cannot be deserialized from stored value (${string.length} chars)", failure))
                    }
                } else {
                    user = result.getOrNull()
                }
            }
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            // This catches anything thrown outside the inner parse attempts, such as a failing
            // preferences read.
            logThrowable(6, t)
        }
        return user as User?
    }

    /**
     * The key must match the one getUser reads.
     */
    fun setUser(value: User?) {
        if (value != null) {
            userPrefs.edit2().putString("prefsKeyInstagramUser", value.toJson()).apply()
        } else {
            userPrefs.remove2("prefsKeyInstagramUser")
        }
    }

    /**
     * Subclassing TypeToken keeps User as a runtime Type for gson.
     */
    private class InstagramUserTypeToken : TypeToken<User>()

    private class AnyTypeToken : TypeToken<Any>()

    /**
     * The SerializedName values are the JSON field names, so renaming a property doesn't change
     * the stored format.
     */
    data class User(
        @SerializedName("access_token") var token: String? = null,
        @SerializedName("id") var id: String? = null,
        @SerializedName("username") var username: String? = null,
        @SerializedName("full_name") var fullName: String? = null,
        @SerializedName("profile_picture") var imageUrl: String? = null
    )
}
