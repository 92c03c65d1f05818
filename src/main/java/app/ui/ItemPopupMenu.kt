/*
 * A PopupMenu that always shows item icons and, on inflate, tints chosen items or the whole menu
 * and swaps titles using a map of item ids to string resources. setTitles and setItemIds must run
 * before inflate, which reads them once.
 */
package app.ui

import android.annotation.SuppressLint
import android.content.Context
import android.util.SparseIntArray
import android.view.View
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.appcompat.widget.PopupMenu
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.iconColorActive
import com.dorderio.core.util.setMenuItemTint
import com.dorderio.core.util.setMenuTint
import com.dorderio.core.util.swallow

class ItemPopupMenu : PopupMenu {
    constructor(context: Context, anchor: View) : super(context, anchor) {
        scale = context.iconColorActive
        forceShowIcon()
    }

    constructor(context: Context, anchor: View, gravity: Int) : super(context, anchor, gravity) {
        scale = context.iconColorActive
        forceShowIcon()
    }

    constructor(context: Context, anchor: View, gravity: Int, popupStyleAttr: Int, popupStyleRes: Int) : super(context, anchor, gravity, popupStyleAttr, popupStyleRes) {
        scale = context.iconColorActive
        forceShowIcon()
    }

    @JvmField
    var titleIds: SparseIntArray? = null
    @JvmField
    var itemIds: IntArray? = null
    /**
     * The initializer runs before any constructor body, and each constructor then replaces this
     * with the value from the real context.
     */
    @JvmField
    var scale = (null as Context?).iconColorActive

    // Makes the underlying popup helper show item icons
    @SuppressLint("RestrictedApi")
    fun forceShowIcon() = swallow {
        // mPopup is a private PopupMenu field, so the helper is reached by reflection.
        val fMenuHelper = PopupMenu::class.java.getDeclaredField("mPopup")
        fMenuHelper.isAccessible = true
        val menuPopupHelper = fMenuHelper.get(this) as MenuPopupHelper
        menuPopupHelper.setForceShowIcon(true)
    }

    /**
     * Returns this for chaining; a repeated item id keeps the last title, since SparseIntArray.put
     * overwrites.
     */
    fun setTitles(vararg pairs: Pair<Int, Int>) =
            apply { titleIds = SparseIntArray(pairs.size).apply { pairs.forEach { (itemId, titleId) -> put(itemId, titleId) }} }

    fun setItemIds(vararg ids: Int) = apply { itemIds = ids }

    override fun inflate(menuRes: Int) {
        super.inflate(menuRes)

        // A non-null but empty itemIds tints nothing; only null falls back to tinting the whole
        // menu.
        itemIds?.let {
            for (id in it) {
                menu.findItem(id)?.setMenuItemTint(scale)
            }
        } ?: menu.setMenuTint(scale)

        titleIds?.let {
            with(menu) {
                for (i in 0 until size()) {
                    with(getItem(i)) {
                        // SparseIntArray returns 0 for unmapped ids, so those items keep their
                        // inflated title.
                        val titleId = it[itemId]
                        if (titleId != 0)
                            title = getStringRes(titleId)
                    }
                }
            }
        }
    }
}
