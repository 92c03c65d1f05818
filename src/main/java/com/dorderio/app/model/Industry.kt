package com.dorderio.app.model

import android.content.res.Resources
import androidx.annotation.Keep
import com.dorderio.businesscards.R
import com.dorderio.core.base.resourceId
import com.dorderio.core.util.error
import com.dorderio.core.util.normalizedTitle
import com.google.gson.annotations.SerializedName
import java.util.concurrent.CancellationException

@Keep
data class Industry(
    @SerializedName("parent_domain")
    val parentDomain: String? = null,
    @SerializedName("sub_domain")
    val subDomain: String? = null,
    val icon: String? = null,
    val visible: Boolean? = true,
    val logo: String? = null,
    val id: Long? = null,
    val defaultName: String? = null,
    /** The company whose formats the industry's section shows. */
    @SerializedName("company_id")
    val companyId: Long? = null
) {
    var subIndustries: MutableList<Industry>? = null

    /** The string resource that names the industry's workspace, if the app has one. */
    val titleRes: Int? get() = option.stringRes

    /** The workspace's name as the server gives it. */
    val title: String? get() = defaultName

    val option: IndustryOption get() {
        // Sub-domain wins over parent domain; with neither, the key is empty.
        val key = subDomain ?: parentDomain ?: ""
        // Resource names are looked up as "industry_<key>", so hyphens become underscores.
        val snakeKey = key.replace('-', '_')

        // "other" is matched before the level check, so it gets a fixed string and icon at any
        // level.
        val stringRes = when {
            snakeKey == "other" -> R.string.other

            // Level 1 (no parent): Look up string resource
            parentDomain == null -> lookupResource("string", snakeKey)

            // Level 2: Use null
            else -> null
        }
        val drawableRes = when {
            snakeKey == "other" -> R.drawable.ic_more_circle_24dp

            // Level 1: Look up drawable resource
            parentDomain == null -> lookupResource("drawable", snakeKey) ?: R.drawable.industry_default

            // Level 2: Use default.
            else -> R.drawable.industry_default
        }

        return IndustryOption(
            key = key,
            id = id,
            icon = drawableRes,
            stringRes = stringRes,
            defaultName = defaultName ?: snakeKey.normalizedTitle()
        )
    }

    private fun lookupResource(type: String, key: String): Int? = try {
        // resourceId returns 0 when nothing matches; that is turned into an exception so it is
        // logged like any other lookup failure.
        resourceId("industry_$key", type).takeIf { it != 0 } ?: throw Resources.NotFoundException("0 is not a valid resource")
    } catch (e: Throwable) {
        // Cancellation propagates; any other failure is logged and yields null.
        if (e is CancellationException) throw e

        error(Exception("NO KEY FOUND industry_$key", e))
        null
    }
}
