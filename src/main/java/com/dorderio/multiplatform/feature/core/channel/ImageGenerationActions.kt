package com.dorderio.multiplatform.feature.core.channel

import com.dorderio.multiplatform.feature.core.model.UsageMode

/**
 * The host app's side of the AI logo screens.
 */
interface ImageGenerationActions {
    /** Whether the host is busy with a generation, so the screen may not change. */
    fun isBusy(): Boolean

    /** The screen state changed; the host redraws what it shows around it. */
    fun refresh()

    fun onCompanyNameChanged(name: String)

    /** An example description was generated. */
    fun onGenerated()

    /** The account has no tokens left for a generation. */
    fun onNoTokens()

    /** Opens the generated image in the editor. */
    fun openEditor(
        thumbUrl: String?,
        savedUrl: String?,
        generatorId: String?,
        displayName: String?,
        usageMode: UsageMode
    )

    /** Closes the logo screens. */
    fun close()

    /** Opens the host's colour picker for the logo, starting from [color] (ARGB) when there is one. */
    fun onLogoColorClicked(color: Long?)

    /** Lets the user pick a logo of their own to upload. */
    fun onUploadLogoClicked()

    /** What the host has to say about the generation it is busy with, shown at the top of the screen; null for nothing. */
    fun getStatusMessage(): String?
}
