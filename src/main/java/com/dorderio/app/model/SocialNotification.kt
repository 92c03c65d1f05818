/*
 * Gson-mapped notification record whose fields take their values from the JSON keys named in the
 * annotations, several of which accept an alternate key. Three name fields keep nullable backing
 * storage behind non-null String properties, and three predicates classify the notification from
 * its action, ids, key and object type.
 */
package com.dorderio.app.model

import com.dorderio.app.utilities.currentUserId
import com.google.gson.annotations.SerializedName

class SocialNotification {
    @SerializedName("action_performed")
    var actionPerformed: String? = null
    @SerializedName("action")
    var action: String? = null
    /**
     * Filled from either "subject" or "follower_id".
     */
    @SerializedName(alternate = ["follower_id"], value = "subject")
    var followerId: String? = null
    @SerializedName("following_id")
    var followingId: String? = null

    @SerializedName("id")
    var itemId: String? = null
    @SerializedName("key")
    var key: String? = null
    @SerializedName("object_type")
    var objectType: String? = null
    @SerializedName("payload")
    var payload: String? = null
    @SerializedName("viewed_by_user")
    var viewedByUser: Boolean = false

    @SerializedName("inkive_id")
    var inkiveId: String? = null
    @SerializedName(alternate = ["master_profile"], value = "profile_picture")
    var profilePicture: String? = null
    @SerializedName(alternate = ["now_following_name"], value = "username")
    private var usernameOrNull: String? = ""
        get() {
            // Gson writes fields by reflection, so an explicit JSON null lands here despite the ""
            // initializer; the getter turns it into "" so the cast in username never throws.
            if (field == null)
                field = ""
            return field
        }
    fun isFollowAuthorization() = action == "FOLLOW-AUTH" || actionPerformed == "approval-admins"
    fun isCurrentUserFollowing() = followingId == currentUserId()
    /**
     * Needs a follow authorization, a non-null id and key, and an object type of exactly "user" or
     * "USER"; for example, "User" fails.
     */
    fun isActionableUserNotification() = isFollowAuthorization() && itemId != null && key != null && (objectType == "user" || objectType == "USER")
    var username: String
        get() = usernameOrNull as String
        set(value) { usernameOrNull = value }

    @SerializedName(alternate = [], value = "scrapbook_name")
    private var scrapbookNameOrNull: String? = ""
        get() {
            // Same null-to-empty guard as the username field.
            if (field == null)
                field = ""
            return field
        }
    var scrapbookName: String
        get() = scrapbookNameOrNull as String
        set(value) { scrapbookNameOrNull = value }

    @SerializedName("master_id")
    var masterId: String? = null

    @SerializedName(alternate = [], value = "master_name")
    private var masterNameOrNull: String? = ""
        get() {
            if (field == null)
                field = ""
            return field
        }
    var masterName: String
        get() = masterNameOrNull as String
        set(value) { masterNameOrNull = value }
}
