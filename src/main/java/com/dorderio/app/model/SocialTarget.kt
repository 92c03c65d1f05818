/*
 * Gson-mapped account on a social network, with identity based on network and id, plus a sorted
 * table of per-network post length limits.
 */
package com.dorderio.app.model

import com.dorderio.app.utilities.App
import com.google.gson.annotations.SerializedName

class SocialTarget(
    @SerializedName("network") val network: App,
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String,
    @SerializedName("image_url") val imageUrl: String? = null,
    @SerializedName("token") val token: String,
    @SerializedName("secret") val secret: String? = null,
    @SerializedName("session_id") val sessionId: Long? = null,
    @SerializedName("expires") val expires: Long = Long.MAX_VALUE,
    @SerializedName("is_page") val isPage: Boolean = false
) {
    val networkName get() = network.networkName

    val typeName get() = networkName

    /**
     * Compares only the `toString` form, so targets with the same network and id are equal even if
     * their tokens or names differ.
     */
    override fun equals(other: Any?) = other is SocialTarget && toString() == other.toString()

    override fun hashCode() = toString().hashCode()

    /**
     * An empty id reduces the key to the network alone.
     */
    override fun toString() = if (id.isNotEmpty()) "$network $id" else "$network"

    companion object {
        private fun getCharacterLimit(network: App) = when (network) {
            App.TWITTER -> 280
            App.FACEBOOK -> 63_206
            App.LINKEDIN -> 700
            App.INSTAGRAM -> 2_200
            else -> null
        }

        /**
         * Pairs each network that has a limit with that limit and drops the others, then sorts
         * ascending, e.g. 280, 700, 2200, 63206.
         */
        private val characterLimits = enumValues<App>()
            .mapNotNull { network -> getCharacterLimit(network)?.let { network to it } }
            .toMutableList()
            .apply {
                if (size > 1)
                    sortWith { (_, a), (_, b) -> compareValues(a, b) }
            }
            .toList()

        val allCharacterLimits get() = characterLimits
    }
}
