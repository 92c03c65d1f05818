/*
 * Shows a two-column dialog of image sources for a QR field and passes on the chosen one. The
 * field is read from the fragment arguments in onCreate, and getItemsOrNull filters the
 * ImageSource entries by it. Each view holder highlights the AI generation entry with the accent
 * color. A click logs the option, posts a cmdExecuteAction event carrying the item and field, then
 * dismisses the dialog.
 */
package com.dorderio.app.fragments.businesscard.dialog

import android.os.Bundle
import android.view.View
import com.dorderio.app.model.BusEvent
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.usageLevelAum
import com.dorderio.app.utilities.usageLevelFmt
import com.dorderio.app.viewmodel.qrcode.QrViewField
import com.dorderio.businesscards.R
import com.dorderio.core.base.accentColorOfView
import com.dorderio.core.base.dpToPixelsInt
import com.dorderio.core.base.iconColorActive
import com.dorderio.core.fragment.OptionsDialogFragment
import com.dorderio.core.fragment.RecyclerDialogFragment
import com.dorderio.core.util.idExtra
import com.dorderio.core.util.setImageTint
import com.dorderio.core.util.setTextColor
import com.dorderio.core.util.toAnalyticsName

class ImageSourcePicker : OptionsDialogFragment<ImageSource>() {

    override val name = "Image Source Picker"

    override val spanCount = 2

    var qrViewField: QrViewField? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing argument, or one that is not a QrViewField, leaves the field null; that drops
        // AUTO_DETECT and sends GENERATE_WITH_AI to the usageLevelFmt check.
        qrViewField = arguments?.get("argQrViewField") as? QrViewField
    }

    override fun onCreateViewHolder(v: View, viewType: Int) : RecyclerDialogFragment<ImageSource>.ItemViewHolder {
        return ImageSourceViewHolder(v)
    }

    /**
     * Only GENERATE_WITH_AI counts as selected, whatever the user has picked before; bind uses
     * this for the accent highlight.
     */
    fun isItemSelected(item: ImageSource): Boolean {
        return item == ImageSource.GENERATE_WITH_AI
    }

    override fun getItemsOrNull(): List<ImageSource> {
        val items = mutableListOf<ImageSource>()

        // Entries keep their enum declaration order, and PHOTO_PICKER is always included.
        ImageSource.entries.forEach {

            val add: Boolean = when(it) {
                ImageSource.PHOTO_PICKER -> {
                    true
                }
                ImageSource.AUTO_DETECT -> {
                    qrViewField == QrViewField.AddLogo || qrViewField == QrViewField.AddLogoOrPhoto || qrViewField == QrViewField.AddLogoInQr
                }
                ImageSource.GENERATE_WITH_AI -> {
                    // AddLogo and AddLogoInQr gate AI generation on usageLevelAum, and every other
                    // field, null included, uses usageLevelFmt. For example, AddLogoOrPhoto shows
                    // AUTO_DETECT but is checked with usageLevelFmt.
                    if (qrViewField == QrViewField.AddLogo || qrViewField == QrViewField.AddLogoInQr)
                        usageLevelAum()
                    else
                        usageLevelFmt()
                }
            }

            if (add) {
                items.add(it)
            }
        }

        return items
    }

    override fun onItemClick(v: View, position: Int) {
        val item = items[position]

        Analytics.logEvent(
            "Selected image option",
            mapOf("option" to item.toAnalyticsName())
        )

        // The event carries both the chosen source and the field, so its receiver can act on them
        // after the dialog is gone.
        BusEvent("cmdExecuteAction", null, idExtra().toInt(), null, item, qrViewField).postDelayed()
        dismiss()
    }

    override fun getLayoutResId(viewType: Int): Int {
        return R.layout.item_option_grid_stroke_rounded
    }

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        // The 8 dp constant is converted to pixels for the screen density and applied to all four
        // sides of the list.
        val paddingPx = padding.dpToPixelsInt()
        recyclerView.setPadding(
            paddingPx,
            paddingPx,
            paddingPx,
            paddingPx
        )
    }

    inner class ImageSourceViewHolder(v: View) : BaseViewHolder(v) {
        override fun bind(position: Int, item: ImageSource) {
            super.bind(position, item)

            itemView.isSelected = isItemSelected(item)

            titleView.text = item.getLabel(qrViewField)
            setTextColor(titleView, if (itemView.isSelected) titleView.accentColorOfView() else defaultTextColor)
            setImageTint(iconView, if (itemView.isSelected) iconView.accentColorOfView() else defaultTintColor)
        }

        /**
         * These are captured when the holder is built, before any bind tints the views, so
         * unselected items get back the layout's original colors. The icon falls back to the
         * theme's active icon color when it has no tint list.
         */
        private val defaultTextColor = titleView.textColors.defaultColor
        private val defaultTintColor = iconView.imageTintList?.defaultColor ?: v.context.iconColorActive
    }

    companion object {
        const val padding = 8
    }
}
