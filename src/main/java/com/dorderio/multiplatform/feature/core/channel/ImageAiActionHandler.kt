package com.dorderio.multiplatform.feature.core.channel

import app.imagegen.ActionHandler

/**
 * The host app's side of the AI image screens: the generation calls of [ActionHandler], and what
 * the builder screen asks for besides.
 */
interface ImageAiActionHandler : ActionHandler {
    /** Sends the prompt that was typed in the builder. */
    fun submit()

    /** Whether a generation is still running, so no other one may start. */
    fun isBusy(): Boolean

    /** Called when the account has no credits left for a generation. */
    fun onInsufficientCredits()

    /** Whether a generated image is already shown; regenerating only starts when there is none. */
    fun hasResult(): Boolean

    /** Whether [prompt] is one the service refuses, in which case no generation starts. */
    suspend fun isAvailable(prompt: String): Boolean
}
