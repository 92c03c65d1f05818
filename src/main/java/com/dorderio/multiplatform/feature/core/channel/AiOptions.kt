package com.dorderio.multiplatform.feature.core.channel

/**
 * What the host app tells the AI screens about the account they work for: the AI service to ask,
 * the company and user the generations are made for, whether the feature may be used, and how a
 * session that expired during a request is renewed.
 */
interface AiOptions {
    /** Base URL of the AI service. */
    fun baseUrl(): String

    /** The company the generations are made for. */
    fun brandId(): Long

    /** The user who asks for the generations. */
    fun ownerId(): Long

    /** Whether the feature is locked for this account. */
    fun isLocked(): Boolean

    /** Whether the account has used up its generations. */
    fun isUsageLocked(): Boolean

    /**
     * Signs in again without asking the user after a request to [endpoint] with [method] was
     * refused; [timeBeforeAuthorization] is when that request started. True when a retry may
     * follow.
     */
    suspend fun silentLogin(timeBeforeAuthorization: Long, endpoint: String, method: String): Boolean
}
