/*
 * Creates blank designs on the server and reads projects, with LocalDesigns for looking up
 * projects saved on the device. createBlankDesign turns a requested size into either a known
 * layout format id or a custom width, height and unit. It posts that under the company's designs
 * endpoint and logs any failure before returning the response.
 */
package com.dorderio.app.model

import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.ApiService
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.firestarterMessage
import com.dorderio.app.network.request
import com.dorderio.app.utilities.activeCompanyIdString
import com.dorderio.app.utilities.jsonBody
import com.dorderio.app.utilities.matchingLayoutFormats
import com.dorderio.core.base.prefsOf
import com.dorderio.core.util.logThrowable
import kotlin.math.roundToInt
import org.json.JSONObject

class DesignRepository(
    val api: ApiService
) {

    /** The projects kept on this device, as [cacheProject] stores them. */
    val local = LocalDesigns

    /**
     * Prefers the first layout format matching designSize; no match, or a formatId of 0, falls
     * back to custom_format. Example: unit px with width 1080.6 sends width 1081, while unit mm
     * sends 1080.6 unchanged.
     */
    suspend fun createBlankDesign(
        companyId: String = activeCompanyIdString,
        preferredSizeUnit: String,
        designSize: Size,
        folderId: Long
    ): ApiResponse<JSONObject>? {
        val size = matchingLayoutFormats(designSize, preferredSizeUnit).firstOrNull()

        val params = JSONObject().apply {
            if (size != null && size.formatId != 0L) {
                put(
                    "format", size.formatId
                )
            } else {
                // pixel dimensions are sent as whole numbers, other units keep their fraction
                put(
                    "custom_format",
                    JSONObject()
                        .put("width", when (preferredSizeUnit) {
                            "px" -> designSize.widthValue.roundToInt()
                            else -> designSize.widthValue
                        })
                        .put("height", when (preferredSizeUnit) {
                            "px" -> designSize.heightValue.roundToInt()
                            else -> designSize.heightValue
                        })
                        .put("unit", preferredSizeUnit)
                )
            }

            // A folderId of 0 leaves the folder key out of the request.
            if (folderId != 0L)
                put("folder", folderId)
        }

        val response = api.request<JSONObject>(
            endpoint = "brand/companies/$companyId/designs",
            params = jsonBody(params),
            method = MethodType.POST
        )

        // The response is returned whether or not it succeeded. A failure is logged at level 5
        // when recoverable and 6 otherwise, along with the sent params and the server's message.
        if (!response.success)
            logThrowable(if (response.recoverable) 5 else 6, Exception("Could not create project with template $params: ${response.status} - ${response.result.toString().firestarterMessage}"))

        return response
    }

    suspend fun getProject(id: String): Project? =
        api.fetchProject(id)
}

/** The projects stored on this device by [cacheProject]. */
object LocalDesigns {
    /** The project stored under [key] (its cache key or id); null when there is none. */
    fun find(key: String): Project? = Project.fromJson(prefsOf(null).getString("prefsKeyCachedProject_$key", null))
}
