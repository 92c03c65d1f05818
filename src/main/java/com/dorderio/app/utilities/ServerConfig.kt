package com.dorderio.app.utilities

import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio

/**
 * Base URLs handed to requests as their environment, and the editor's web location.
 */
object ServerConfig {

    fun apiUrl(): String = AppConfig.apiUrl

    val env: String get() = AppConfig.apiUrl

    val apiEnv: String get() = AppConfig.apiUrl

    /**
     * The environment template responses are cached under.
     */
    val templatesEnv: String get() = AppConfig.apiUrl

    val webUrl: String get() = AppConfig.webUrl

    val editorHost: String get() = AppConfig.webUrl

    val editorPath: String get() = AppConfig.editorPath

    /**
     * Path, project key and pages key of the render service for animated exports, when the
     * configuration has one ("export" → "render_service"); null sends the export the usual way.
     */
    fun videoRenderEndpoint(): Triple<String, String, String>? =
        Dorderio.pushData?.optJSONObject("export")?.optJSONObject("render_service")?.let {
            val path = it.optString("path")
            if (path.isEmpty()) null
            else Triple(path, it.optString("project_key", "projectId"), it.optString("pages_key", "pageIds"))
        }
}
