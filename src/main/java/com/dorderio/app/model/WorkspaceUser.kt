/*
 * Describes a workspace member read by Gson and matches it against project permissions. Identity
 * uses the company user ID when it is set, and otherwise the global user ID. equals and hashCode
 * follow that same rule, so members behave consistently as set or map keys. joMembership is marked
 * transient, so Gson's default settings skip it.
 */
package com.dorderio.app.model

import com.google.gson.annotations.SerializedName
import org.json.JSONObject
import kotlin.jvm.Transient

data class WorkspaceUser(
    @SerializedName("id")
    val memberId: Long,
    @SerializedName("workspace_id")
    val workspaceId: Long,
    @SerializedName("user_id")
    val userIdInCompany: Long? = null,
    @SerializedName("email")
    val email: String? = null,
    @SerializedName("nickname")
    val name: String? = null,
    @SerializedName("profile_picture")
    val avatarUrl: String? = null,
    @SerializedName("status")
    val status: Int? = null,
    @SerializedName("is_expired")
    var expired: Boolean = false,
    @SerializedName("invite_link")
    val invitationLink: String? = null,
    @Transient val joMembership: JSONObject? = null,
    @SerializedName("global_user_id")
    val userId: String? = null,
    @SerializedName("owner_user_id")
    val ownerUserId: String? = null,
    @SerializedName("project_id")
    var inviteProjectIds: List<String>? = null,
) {

    /**
     * The unqualified ids are the permission's. A match needs an equal non-null company user ID,
     * or else an equal non-null global user ID, since && binds before ||.
     */
    fun ProjectPermission.matchesPermission(): Boolean =
        this@WorkspaceUser.userIdInCompany != null && userIdInCompany == this@WorkspaceUser.userIdInCompany ||
                this@WorkspaceUser.userId != null && userId == this@WorkspaceUser.userId

    fun Project?.findMatchingPermission() = this?.permissions?.firstOrNull { it.matchesPermission() }

    /**
     * A null project or null permission list gives false rather than null.
     */
    fun Project?.hasMatchingPermission() = this?.permissions?.any { it.matchesPermission() } ?: false

    // The company user ID identifies the user when present, otherwise the global user ID does
    override fun equals(other: Any?): Boolean =
        this === other ||
                other is WorkspaceUser &&
                memberId == other.memberId &&
                workspaceId == other.workspaceId &&
                ownerUserId == other.ownerUserId &&
                userIdInCompany == other.userIdInCompany &&
                (userIdInCompany != null || userId == other.userId)

    /**
     * Keys on the company user ID, or else the global one. For example, member 5, workspace 2, no
     * company ID, user u1 and owner o hash the string "5-2-u1-o".
     */
    override fun hashCode() =
        "$memberId-$workspaceId-${userIdInCompany ?: userId}-$ownerUserId".hashCode()

    /**
     * A null status counts as 0, so a member needs a status of at least 2 and some user ID.
     */
    fun isEligible() = (userIdInCompany != null || userId != null) && (status ?: 0) > 1

    override fun toString(): String {
        return "User(memberId=$memberId, workspaceId=$workspaceId, userIdInCompany=$userIdInCompany, email=$email, name=$name, " +
                "avatarUrl=$avatarUrl, status=$status, expired=$expired, invitationLink=$invitationLink, " +
                "joMembership=$joMembership, userId=$userId, ownerUserId=$ownerUserId, " +
                "inviteProjectIds=$inviteProjectIds)"
    }
}
