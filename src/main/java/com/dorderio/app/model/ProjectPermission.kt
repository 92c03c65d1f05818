/*
 * A Gson-mapped permission entry linking a user to an access type on a project.
 */
package com.dorderio.app.model

import com.dorderio.core.util.toJsonString
import com.google.gson.annotations.SerializedName
import org.json.JSONObject

data class ProjectPermission(
    @SerializedName("id") var id: Long? = null,
    @SerializedName("user") var userIdInCompany: Long? = null,
    @SerializedName("user_id") var userId: String? = null,
    @SerializedName("type") var type: String? = null
) {

    /**
     * Serializes with the Gson field names, then removes "id" so the output never contains it.
     */
    fun toJson(): JSONObject {
        return JSONObject(toJsonString(this)).apply {
            remove("id")
        }
    }
}
