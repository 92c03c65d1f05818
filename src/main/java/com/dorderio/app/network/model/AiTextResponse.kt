/*
 * Holds an AI text reply with its success flag and status code, read only through getters.
 */
package com.dorderio.app.network.model

data class AiTextResponse(
    private val response: String?,
    private val success: Boolean,
    private val status: Int
) {

    fun isSucceeded() = success

    fun getStatusCode(): Int = status

    fun getResponseText(): String? = response

}
