package com.dorderio.app.model

import androidx.annotation.StringRes
import com.dorderio.app.utilities.test.TestKey
import com.dorderio.app.utilities.test.layers
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes
import java.util.Locale

/**
 * The tabs of the layers panel, in tab order: every layer, or the layers of one kind. [screen] is
 * the test key of the tab's layer list.
 */
enum class LayerType(@StringRes val tabTitleRes: Int, val screen: TestKey) {
    ALL(R.string.all, layers.layerList.all),
    TEXT(R.string.text, layers.layerList.text),
    IMAGES(R.string.images, layers.layerList.images),
    OTHER(R.string.other, layers.layerList.other);

    val tabTitle: String
        get() = getStringRes(tabTitleRes)

    /** Search looks through the texts of the layers, so only the tabs that list texts offer it. */
    val isAvailable: Boolean
        get() = this == ALL || this == TEXT

    /** The element types listed on this tab. */
    fun elementTypes(): Set<ElementType> = when (this) {
        ALL -> ElementType.values().toSet()
        TEXT -> textTypes
        IMAGES -> imageTypes
        OTHER -> ElementType.values().toSet() - textTypes - imageTypes
    }

    fun toLowerCaseName(): String = name.lowercase(Locale.ROOT)

    private companion object {
        val textTypes = setOf(ElementType.text, ElementType.textSticker, ElementType.textInsideSticker)
        val imageTypes = ElementType.values().filter { it.isImage || it == ElementType.background || it == ElementType.video }.toSet()
    }
}
