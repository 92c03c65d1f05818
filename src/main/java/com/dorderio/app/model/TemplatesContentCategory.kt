/*
 * Adapts a FormatSection into a selectable Displayable: the init block resolves a
 * TemplateCollection from the category to supply icon and title resources, and applying the item
 * posts a bus event that opens its collection group.
 */
package com.dorderio.app.model

import android.content.Context
import com.dorderio.app.utilities.sizedImageUrl
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.showAsConstant
import java.util.concurrent.CancellationException

class TemplatesContentCategory(collection: FormatSection) : Displayable {
    /**
     * Throws if the section's category is null; so does companyId below.
     */
    override val id = collection.category!!
    override val title = collection.displayName
    val timestamp = collection.companyId!!
    val groupId = collection.domain
    /**
     * A missing order becomes Int.MAX_VALUE, larger than any set order.
     */
    val order = collection.order ?: Int.MAX_VALUE
    var position: Int? = null
    val usedCount: Int?
    val totalCount: Int?

    init {
        val templateCollection =
        try {
            TemplateCollection.valueOf(collection.category!!.showAsConstant())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            logThrowable(3, e)
            null
        }
        // The collection's icon and title are what the get-started row shows as image and title.
        usedCount = templateCollection?.iconRes
        totalCount = templateCollection?.titleRes
    }

    val imageUrl = collection.thumb

    override fun getTintRes() = usedCount

    override fun getIconRes() = usedCount

    override fun isSelectable() = true
    override fun getBadgeCount() = totalCount

    override fun Context.applyTo() {
        // The group id travels as the event id and the companyId as its label (secondaryText).
        BusEvent("cmdOpenTemplateCollectionGroup", null, -1, label = timestamp.toString(), id = groupId).post()
    }

    override fun getImageUrl(desiredSize: String) = imageUrl?.let { sizedImageUrl(it, desiredSize) }
}
