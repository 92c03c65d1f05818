/*
 * Wraps the account-related API calls: fetching user or membership details, login, token refresh,
 * email validation and change, password reset and change, and email consent flags.
 * fetchUserDetails is the central path. It records who the current user is and sends a GET. From a
 * JSONObject reply it updates the JSON cache, saved user, prefs and Cache, and returns Success
 * only if that user is still current. updateUserRoles refreshes the token before calling it. The
 * other methods build a JSON or form body and return the API response, sometimes re-wrapped as a
 * JSONObject result.
 */
package com.dorderio.app.network

import android.content.Context
import com.dorderio.app.AppConfig
import com.dorderio.app.model.AvailableAction
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Company
import com.dorderio.app.model.Incentive
import com.dorderio.app.model.UnitFilter
import com.dorderio.app.model.cacheJsonObject
import com.dorderio.app.network.model.ApiResult
import com.dorderio.app.network.model.UserDetailsResponse
import com.dorderio.app.utilities.*
import com.dorderio.app.utilities.defaultPrefs
import com.dorderio.app.utilities.userPrefs
import com.dorderio.core.base.*
import com.dorderio.core.util.*
import dagger.hilt.android.qualifiers.ApplicationContext
import app.dispatch.CoroutineDispatchers
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import org.json.JSONObject
import java.net.URLEncoder
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

/**
 * Hilt singleton whose constructor values are all read-only; every result it keeps is written to
 * user prefs, default prefs or Cache rather than held here.
 */
@Singleton
class UserRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val api: ApiService,
    @Named("Dispatchers") private val dispatchers: CoroutineDispatchers
) {
    /** Loads the user's details again: the profile values ([com.dorderio.app.model.Cache.userProfileValues]) come from them. */
    suspend fun fetchProfileValues(): UserDetailsResponse = fetchUserDetails()

    /**
     * @param fetchMembership If true, fetches the details of the membership in [companyId]. Note a result of
     * [UserDetailsResponse.Fail] doesn't necessarily indicate an error, it is also returned when the current user
     * changed while fetching.
     */
    suspend fun fetchUserDetails(
        companyId: Long = if (hasCompany()) personalCompanyId() else personalUserId(),
        clearCache: Boolean = false,
        fromSilentSignIn: Boolean = false,
        fetchMembership: Boolean = companyId != personalCompanyId(),
        recoveryFlowCurrentUserHash: String? = null,
        password: String? = null,
        newUser: Boolean? = false,
        isUnlocked: () -> Boolean = { com.dorderio.app.utilities.isUnlocked() }
    ): UserDetailsResponse = withContext(dispatchers.default) {
        // Records the user's prefs, hash and JWT before the request. isCurrentUser treats the user
        // as unchanged while any one of the three still matches. userPrefs is a var so that later
        // writes can move to the new user's prefs after saveUser.
        var userPrefs = userPrefs()
        // In the recovery flow the caller supplies the hash the reply must match; otherwise it is
        // the current userId.
        val hash = recoveryFlowCurrentUserHash ?: userId()
        val jwtToken = jwtToken()

        // Whether the user this fetch started for is still the current one
        fun isCurrentUser() = userPrefs == userPrefs() || hash == userId() || jwtToken == jwtToken()

        val endpoint =
            if (fetchMembership) "brand/companies/$companyId/memberships/me"
            else "business/users/me"
        // True only for a membership fetch in a company other than the personal one. With the
        // default arguments fetchMembership is already companyId != personalCompanyId(), so both
        // flags agree unless fetchMembership is passed in.
        val fetchingMemberPermissions = fetchMembership && companyId != personalCompanyId()
        // Validation and lock state are read before the request so that changes during it can be
        // detected at the end: a false-to-true validation completes the VALIDATE incentive, and a
        // locked-to-unlocked change may clear user data.
        val wasValidated = defaultPrefs().readBoolean("validated")
        val wasLocked = !isUnlocked()

        beginUserFetch()
        // The result is typed Any so that a reply that isn't a JSONObject can be detected below. A
        // silent sign-in passes ignore403.
        val response = api.request<Any>(
            endpoint,
            null,
            env = AppConfig.apiUrl,
            doNotAppendCredentials = false,
            method = MethodType.GET,
            ignore403 = fromSilentSignIn
        )

        try {
            val payload = response.result

            // Any non-object reply ends the fetch with Fail(response). A non-null value is only
            // warned about. A null reply during a silent sign-in that isn't retryable is reported
            // as an error.
            if (payload !is JSONObject) {
                if (payload != null)
                    warn(Exception("Weird result for $endpoint ${response.status}: ${payload.toDebugString()}"))
                else if (fromSilentSignIn && !response.retryable)
                    error(Exception("Silent sign in worked but ${if (fetchingMemberPermissions) "member permission" else "user details"} fetch failed with status: ${response.status}"))

                return@withContext UserDetailsResponse.Fail(response)
            }

            // The hash comes from credentials.hash, falling back to user_hash. On a mismatch the
            // function returns Fail before anything is cached or saved. If credentials exists
            // without hash, getString throws and the outer catch returns Fail.
            if (recoveryFlowCurrentUserHash != null) {
                val currentUserHash =
                    payload.optJSONObject("credentials")?.getString("hash") ?: payload.getString("user_hash")

                if (currentUserHash != hash)
                    return@withContext UserDetailsResponse.Fail(response)
            }

            // The raw reply is cached under its full URL before any branching, so it is stored
            // even when a later step fails.
            cacheJsonObject(AppConfig.apiUrl + endpoint, payload)

            if (!fetchMembership && isCurrentUser()) {
                // Accounts created within the last two minutes count as new
                val newValue = newUser ?: try {
                    val c = Calendar.getInstance()
                    val dateStr = Company.DATE_FORMAT.parse(payload.optString("created_at").let {
                        // On Android versions before Nougat, every colon is stripped from the
                        // string before it is parsed with Company.DATE_FORMAT.
                        if (isNougatOrLater) it else it!!.trim().replace(":", "").trim()
                    })!!

                    c.time = dateStr
                    c.timeZone = TimeZone.getTimeZone("UTC")
                    val millisSinceCreated = System.currentTimeMillis() - c.timeInMillis
                    val millisNewAccount = TimeUnit.MINUTES.toMillis(2)

                    millisSinceCreated < millisNewAccount
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    logThrowable(6, t)
                    false
                }

                // Saves the payload as the user, with the password and the new-account flag.
                saveUser(context, payload, password, newValue, newValue)

                // Continue with the new user's prefs, except during a silent sign in
                if (!fromSilentSignIn) {
                    // saveUser may have switched the current prefs. Later writes move to the new
                    // prefs only if the user is still considered current.
                    val prefs = userPrefs()
                    if (userPrefs != prefs && isCurrentUser())
                        userPrefs = prefs
                }
            }

            val paperMeasureUnitString = payload.optStringOrNull("paper_measure_unit")

            if (!fetchMembership) {
                // The user endpoint stores the unit only if it is non-empty, parses as a
                // UnitFilter and imperial units aren't locked. An invalid value is logged and
                // leaves the pref and Cache.unitFilter untouched.
                if (!paperMeasureUnitString.isNullOrEmpty() && !isImperialLocked) {
                    try {
                        val unitFilter = UnitFilter.valueOf(paperMeasureUnitString.toEnumName())
                        userPrefs.putString("paper_measure_unit", paperMeasureUnitString)
                        Cache.unitFilter = unitFilter
                    } catch (t: Throwable) {
                        if (t is CancellationException) throw t
                        logThrowable(6, t)
                    }
                }
            } else {
                // optLong gives 0 when id is missing, and that 0 is stored and skips the update
                // request below.
                val memberId = payload.optLong("id")
                userPrefs.putBoolean("is_admin", payload.optBoolean("is_admin"))
                userPrefs.putLong("member_id", memberId)

                if (!isImperialLocked) {
                    val defaultUnit: UnitFilter

                    if (!paperMeasureUnitString.isNullOrEmpty()) {
                        // An unparseable unit falls back to the first UnitFilter constant and
                        // isn't written to prefs.
                        defaultUnit = try {
                            UnitFilter.valueOf(paperMeasureUnitString.toEnumName()).also {
                                userPrefs.putString("paper_measure_unit", paperMeasureUnitString)
                            }
                        } catch (e: CancellationException) {
                            throw e
                        } catch (t: Throwable) {
                            logThrowable(6, t)
                            UnitFilter.values().first()
                        }
                    } else {
                        // With no unit on the membership, the first UnitFilter constant is used.
                        // If the member id is non-zero, the whole payload, with that unit added,
                        // is PUT back to the membership. The pref is written only if that request
                        // returns a result, but Cache.unitFilter is set either way.
                        warn(Exception("User membership missing paper_measure_unit"))
                        defaultUnit = UnitFilter.values().first()

                        // Store the fallback unit on the membership as well
                        if (memberId != 0L) {
                            payload.put("paper_measure_unit", defaultUnit.toSerializedName())
                            val updateResponse = api.request<JSONObject>(
                                "brand/companies/$companyId/memberships/$memberId",
                                payload.toRequestBody(),
                                env = AppConfig.apiUrl,
                                doNotAppendCredentials = false,
                                method = MethodType.PUT
                            )

                            if (updateResponse.result != null)
                                userPrefs.putString("paper_measure_unit", defaultUnit.toSerializedName())
                        }
                    }

                    Cache.unitFilter = defaultUnit
                }
            }

            // A membership fetch for the personal company only refreshes permissions. It returns
            // Success with the existing Cache.details and skips the details, validation and user
            // storage steps below.
            if (fetchMembership && !fetchingMemberPermissions) {
                if (isCurrentUser()) {
                    Cache.memberPermissions = payload.optJSONObject("permissions") ?: newJsonObject()

                    return@withContext UserDetailsResponse.Success(response, Cache.details)
                }

                return@withContext UserDetailsResponse.Fail(null)
            }

            // Cache is cleared only here, after the unit and permission handling and before the
            // new details are applied.
            if (clearCache)
                Cache.clear()

            val details =
                if (fetchingMemberPermissions) {
                    if (isCurrentUser()) {
                        Cache.memberPermissions = payload.optJSONObject("permissions") ?: newJsonObject()
                        defaultPrefs().putString(
                            "email_token",
                            payload.optJSONObject("contact_settings")?.optString("token") ?: ""
                        )
                    }

                    payload.getJSONObject("user")
                } else {
                    var subscriptionExpiration = 0L

                    // The expiration is picked in order: pro; then premium, then the custom plan
                    // key if premium plans are used; otherwise the default plan key. For example,
                    // {"premium": d} with premium plans gives d, and a null or unparseable date
                    // leaves 0.
                    payload.optJSONObject("plans_expiration")?.let {
                        userPrefs.putString("prefsKeySubscriptionsExpirationJson", it.toString())

                        val expirationDate = it.optStringOrNull("pro")
                            ?: if (usesPremiumPlans()) {
                                it.optStringOrNull("premium")
                                    ?: if (usesCustomPlans()) it.optStringOrNull(customPlanKey()) else null
                            } else {
                                it.optStringOrNull(defaultPlanKey())
                            }

                        val expirationMillis = expirationDate?.let { date ->
                            try {
                                DateSerialization.dateFormat.parse(date)?.time
                            } catch (e: CancellationException) {
                                throw e
                            } catch (t: Throwable) {
                                logThrowable(6, t)
                                null
                            }
                        }

                        if (expirationMillis != null)
                            subscriptionExpiration = expirationMillis
                    }

                    // Written even when plans_expiration is absent, so a missing object resets the
                    // stored expiration to 0.
                    userPrefs.putLong("prefsKeySubscriptionExpiration", subscriptionExpiration)
                    userPrefs.putString("prefsKeyFlavors", payload.optJSONArray("flavours")?.toString() ?: "[]")
                    // Who pays for the plan ("0": a plan the user was invited to) and the plans he was invited to
                    userPrefs.putString("prefsKeyPlanOwnerId", payload.optStringOrNull("plan_owner_id"))
                    // A missing invited_plans array stores an empty set, and duplicate entries
                    // collapse into one.
                    userPrefs.putStringSet("prefsKeyInvitedPlans", payload.optJSONArray("invited_plans")?.toStringList().orEmpty().toSet())

                    if (isCurrentUser())
                        defaultPrefs().putString("email_token", payload.optString("email_token"))

                    payload
                }

            // Requires the recorded prefs to equal the current ones, which is stricter than
            // isCurrentUser.
            if (details.has("nickname") && userPrefs == userPrefs())
                defaultPrefs().putString("username", details.getString("nickname").trim())

            // "details" is required; a missing array throws and the catch returns Fail(response).
            val jaDetails = details.getJSONArray("details")

            // The details are applied with the recorded prefs and hash; the current-user check
            // comes after it.
            Cache.applyUserDetails(details, jaDetails, userPrefs, hash)

            if (!isCurrentUser())
                return@withContext UserDetailsResponse.Fail(null)

            if (!fetchingMemberPermissions) {
                // Validation, user storage, incentive and unlock cleanup run only for
                // user-endpoint fetches, not for member-permission fetches.
                resetValidation()

                // getBoolean throws if "validated" is absent, so the fetch returns Fail(response)
                // and skips storeUser.
                val validated = payload.getBoolean("validated")
                defaultPrefs().putBoolean("validated", validated)

                storeUser(payload)

                if (!wasValidated && validated)
                    AvailableAction.complete(Incentive.VALIDATE)

                // Clears user data on the background dispatcher only if the app went from locked
                // to unlocked during the fetch, the personal user and company ids are equal, and
                // enterprise mode is off.
                if (wasLocked && personalUserId() == personalCompanyId() && isUnlocked() && !isEnterpriseMode) {
                    withContext(backgroundDispatcher) {
                        clearUserData(context)
                    }
                }
            }

            // The details array is grouped by type. For example,
            // [{"type":"a","content":"x"},{"type":"a","content":"y"}] becomes {"a": ["x", "y"]};
            // entries that aren't objects are dropped.
            UserDetailsResponse.Success(response, jaDetails.mapFromArray("type", "content"))
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that coroutine cancellation still propagates. Every
            // other throwable, including JSON lookups that fail, becomes Fail(response).
            throw e
        } catch (t: Throwable) {
            logThrowable(6, t)
            UserDetailsResponse.Fail(response)
        }
    }

    /**
     * Returns the token and email of the email configuration, or null to null when the request
     * yields no result.
     */
    suspend fun getEmailToken(): Pair<String?, String?> {
        val response = api.request<JSONObject>(
            "business/email-configuration",
            null,
            env = AppConfig.apiUrl,
            method = MethodType.GET
        )

        return response.result?.let { json ->
            json.optStringOrNull("token") to json.optStringOrNull("email")
        } ?: (null to null)
    }

    /**
     * Sends without appended credentials to the auth host, on the path chosen by isNewApi.
     */
    suspend fun login(
        oneSignalId: String?,
        firebaseToken: String?,
        authType: String?,
        authToken: String?,
        authId: String,
        email: String,
        password: String
    ): ApiResponse<JSONObject> {
        val json = newLoginJson()
        json.put("onesignal", oneSignalId)
        json.put("push_token", firebaseToken)

        // An empty email is left out of the body.
        if (email.isNotEmpty())
            json.put("email", email)

        // When authType is set, the password is never sent; authToken and authId are added only if
        // present.
        if (authType != null) {
            json.put("auth_type", authType)
            if (authToken != null)
                json.put("auth_token", authToken)

            if (authId.isNotEmpty())
                json.put("auth_id", authId)
        } else if (password.isNotEmpty())
            json.put("password", password)

        val path = if (isNewApi) "api/login" else "business/users/login"

        return api.request<JSONObject>(
            path,
            json.toRequestBody(),
            env = AppConfig.authUrl,
            doNotAppendCredentials = true,
            method = MethodType.POST
        )
    }

    suspend fun refreshToken(): ApiResponse<JSONObject>? {
        // With no stored JWT, no request is made and null is returned, which updateUserRoles
        // treats as nothing to refresh.
        val currentToken = jwtToken() ?: return null

        val result = api.request<JSONObject>(
            "business/user/refresh-token",
            null,
            env = AppConfig.authUrl,
            method = MethodType.POST
        )
        // If the stored token changed while the request ran, the result is dropped and only its
        // status is returned, so an older reply can't overwrite a newer token.
        val responseToken = jwtToken()

        // The token changed while refreshing, so this result no longer applies
        if (currentToken != responseToken) {
            return ApiResponse(null, result.status)
        }

        if (result.success) {
            // A successful body's token field replaces the stored JWT under prefsKeyJwtToken.
            result.result?.let { json ->
                defaultPrefs().putString("prefsKeyJwtToken", json.getString("token"))
            }
        }

        return result
    }

    suspend fun requestEmailValidation(email: String): ApiResponse<JSONObject> {
        // The locale's language and country go with the email so that the code is sent for that
        // locale.
        val json = newJsonObject()
            .put("email", email)
            .put("language_code", locale.language)
            .put("country_code", locale.country)

        val response = api.request<JSONObject>(
            "api/email/send-validation-code",
            json.toRequestBody(),
            env = AppConfig.authUrl,
            doNotAppendCredentials = !isSignedIn(),
            method = MethodType.POST,
            parseErrorResponse = true
        )

        // A result that isn't a JSONObject comes back as null, keeping the status.
        return ApiResponse(response.result as? JSONObject, response.status)
    }

    suspend fun requestPasswordReset(email: String): ApiResponse<JSONObject> {
        // isNewApi is read once so that the body fields and the path always belong to the same API
        // version.
        val newApi = isNewApi

        val body = FormBody.Builder()

        if (newApi) {
            body.add("email", email)
            body.add("language_code", locale.language)
            body.add("country_code", locale.country)
        } else {
            body.add("emailAddress", email)
            body.add("submit", "")
            body.add("app", "1")
        }

        val path = if (newApi) "api/password/send-reset-token" else "resetpassword"

        return api.request<JSONObject>(
            path,
            body.build(),
            env = AppConfig.authUrl,
            doNotAppendCredentials = true,
            method = MethodType.POST
        )
    }

    suspend fun setEmail(email: String, code: String, currentPassword: String): ApiResponse<JSONObject> {
        // Changing the email needs the validation code and the current password.
        val json = newJsonObject()
            .put("email", email)
            .put("code", code)
            .put("password", currentPassword)

        val response = api.request<JSONObject>(
            "business/user/change-email",
            json.toRequestBody(),
            env = AppConfig.authUrl,
            method = MethodType.PUT,
            parseErrorResponse = true
        )

        return ApiResponse(response.result as? JSONObject, response.status)
    }

    suspend fun setEmailConsent(emailConsent: Boolean): ApiResult<Unit, Throwable> {
        // The configuration is fetched with error parsing on, so a failed reply can still carry a
        // body for the Failure message.
        val emailConfigurationResponse = api.request<JSONObject>(
            "business/email-configuration",
            null,
            env = AppConfig.apiUrl,
            doNotAppendCredentials = false,
            method = MethodType.GET,
            parseErrorResponse = true
        )

        return try {
            val json = emailConfigurationResponse.result
            // An unsuccessful or empty reply returns Failure with its status and body text,
            // without a PUT.
            if (!emailConfigurationResponse.success || json == null) {
                val payloadString = emailConfigurationResponse.result?.toString()
                return ApiResult.Failure(emailConfigurationResponse.status, Exception("Response: $payloadString"))
            }

            val flags = json.getJSONObject("flags")
            var didChange = false

            // Every flag whose value differs from emailConsent is set to it. For example, flags
            // {a: true, b: false} with consent true flips b and sets didChange.
            flags.keys().forEach { key ->
                if (flags.optBoolean(key, emailConsent) != emailConsent) {
                    flags.put(key, emailConsent)
                    didChange = true
                }
            }

            // The PUT is sent only when a flag changed. The path uses the token and the
            // URL-encoded email, and its reply isn't checked, so Success follows once it
            // completes.
            if (didChange) {
                val token = json.getString("token")
                val email = json.getString("email")
                val emailUrl = URLEncoder.encode(email, "utf-8")

                val body = newJsonObject().put("flags", flags).toRequestBody()

                api.request<JSONObject>(
                    "business/email-configuration/$token/$emailUrl",
                    body,
                    env = AppConfig.apiUrl,
                    method = MethodType.PUT
                )
            }

            ApiResult.Success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            logThrowable(6, t)
            ApiResult.Failure(emailConfigurationResponse.status, t)
        }
    }

    suspend fun resetPassword(token: String, password: String, repeatPassword: String): ApiResponse<JSONObject> {
        // The new password and its repetition are nested as first and second under plain_password;
        // the reset token replaces credentials.
        val json = newJsonObject().apply {
            put("token", token)
            put("plain_password", JSONObject().apply {
                put("first", password)
                put("second", repeatPassword)
            })
        }

        return api.request<JSONObject>(
            "api/password/reset",
            json.toRequestBody(),
            env = AppConfig.authUrl,
            doNotAppendCredentials = true,
            method = MethodType.POST
        )
    }

    suspend fun setPassword(password: String, currentPassword: String?): ApiResponse<JSONObject> {
        val json = newJsonObject()
            .put("new_password", password)

        // old_password is sent only when a current password is given.
        if (currentPassword != null)
            json.put("old_password", currentPassword)

        // Error replies are parsed, and a body that isn't a JSONObject comes back as null.
        val response = api.request<JSONObject>(
            "business/user/change-password",
            json.toRequestBody(),
            env = AppConfig.authUrl,
            method = MethodType.PUT,
            parseErrorResponse = true
        )

        return ApiResponse(response.result as? JSONObject, response.status)
    }

    suspend fun updateUserRoles(isUnlocked: () -> Boolean = { com.dorderio.app.utilities.isUnlocked() }): UserDetailsResponse {
        // A null refresh result, meaning no stored JWT, lets the fetch go ahead.
        val refreshResponse = refreshToken()

        // A failed refresh ends with that response; a successful one without a body, such as a
        // dropped result, ends with Fail(null).
        if (refreshResponse != null && !refreshResponse.success)
            return UserDetailsResponse.Fail(refreshResponse)

        if (refreshResponse != null && refreshResponse.result == null)
            return UserDetailsResponse.Fail(null)

        // With the personal company id, fetchMembership defaults to false, so this reads the user
        // endpoint.
        val userDetails = fetchUserDetails(companyId = personalCompanyId(), isUnlocked = isUnlocked)

        // A Success whose raw reply has no roles field becomes Fail with that reply; other results
        // pass through unchanged.
        return when {
            userDetails !is UserDetailsResponse.Success -> userDetails
            (userDetails.result.result as? JSONObject)?.has("roles") != true -> UserDetailsResponse.Fail(userDetails.result)
            else -> userDetails
        }
    }

    /**
     * Checks the emailed code for the address. It is sent without credentials, so it also works
     * before sign-in.
     */
    suspend fun validateEmail(email: String, code: String): ApiResponse<JSONObject> {
        val json = newJsonObject()
            .put("email", email)
            .put("code", code)

        val response = api.request<JSONObject>(
            "api/email/validate",
            json.toRequestBody(),
            env = AppConfig.authUrl,
            doNotAppendCredentials = true,
            method = MethodType.POST,
            parseErrorResponse = true
        )

        // The result is re-wrapped as a JSONObject or null, keeping the status.
        return ApiResponse(response.result as? JSONObject, response.status)
    }
}

/** The [value] fields of the array's objects, grouped by their [key] field. */
private fun org.json.JSONArray.mapFromArray(key: String, value: String): Map<String, Collection<String>> =
    (0 until length()).mapNotNull { optJSONObject(it) }.groupBy({ it.optString(key) }, { it.optString(value) })
