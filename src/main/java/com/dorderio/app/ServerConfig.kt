package com.dorderio.app

/**
 * The backend and web hosts of the current environment, under the names part of the code uses
 * for [AppConfig]'s hosts.
 */
object ServerConfig {
    val env: String
        get() = AppConfig.apiUrl

    val apiEnv: String
        get() = AppConfig.apiUrl

    fun apiUrl(): String = AppConfig.apiUrl

    /** Host of the template and design endpoints. */
    val templatesEnv: String
        get() = AppConfig.businessApiUrl

    /** Host of the web editor; [editorPath] follows it. */
    val editorHost: String
        get() = AppConfig.webUrl

    val editorPath: String
        get() = AppConfig.editorPath

    val webUrl: String
        get() = AppConfig.webUrl

    /**
     * The server-side render of animated designs, on [Constants.renderHost]: its path and the body
     * keys of the design id and of the page ids.
     */
    fun videoRenderEndpoint(): Triple<String, String, String> = Triple("render/design", "projectId", "pages")
}
