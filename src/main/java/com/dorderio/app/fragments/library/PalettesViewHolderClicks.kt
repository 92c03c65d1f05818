package com.dorderio.app.fragments.library

import android.content.DialogInterface
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.activity.LabelFormatter
import com.dorderio.app.model.BrandKitColor
import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.model.BusEvent
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.toRequestBody
import com.dorderio.app.widget.EditTextWithOnBack
import com.dorderio.businesscards.R
import com.dorderio.core.util.alert
import com.dorderio.core.util.copyToClipboard
import com.dorderio.core.util.setKeyboardShown
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import app.ui.ItemPopupMenu as AppPopupMenu

/**
 * A tap on a palette of an editable brand kit opens its menu (edit name, remove), anchored on the
 * tapped view or else on the edit icon.
 */
internal fun BrandKitElementsWithPlaceholders<*>.PalettesViewHolder.onPaletteClick(
    changed: Ref.BooleanRef,
    elements: BrandKitElementsWithPlaceholders<*>,
    container: ViewGroup,
    palette: BrandKitPalette,
    editText: EditTextWithOnBack,
    title: TextView,
    icon: ImageView,
    holder: BrandKitElementsWithPlaceholders<*>.PalettesViewHolder,
    paletteName: String,
    context: BrandKitContext,
    v: View?
) {
    if (!elements.editable)
        return
    val activity = elements.activity ?: return
    AppPopupMenu(activity, v ?: icon).apply {
        inflate(R.menu.brand_kit_color)
        // A palette is renamed or removed; copying and editing are for its colours.
        menu.removeItem(R.id.copy)
        menu.removeItem(R.id.edit)
        setOnMenuItemClickListener(
            PaletteMenuItemClickListener(elements, changed, editText, title, icon, container, holder, paletteName, palette, context)
        )
        show()
    }
}

/**
 * The palette menu: "edit name" swaps the title for the name field, and leaving the field with
 * back saves a changed, non-blank name; "remove" asks first, then deletes the palette.
 */
internal fun BrandKitElementsWithPlaceholders<*>.PalettesViewHolder.onPaletteMenuItemClick(
    elements: BrandKitElementsWithPlaceholders<*>,
    changed: Ref.BooleanRef,
    editText: EditTextWithOnBack,
    label: TextView,
    icon: ImageView,
    container: ViewGroup,
    holder: BrandKitElementsWithPlaceholders<*>.PalettesViewHolder,
    query: String,
    palette: BrandKitPalette,
    context: BrandKitContext,
    item: MenuItem
) {
    val endpoint = BrandKitAssetType.PALETTE.endpoint(context.isCompany)
    when (item.itemId) {
        R.id.edit_name -> {
            changed.element = false
            label.visibility = View.GONE
            icon.visibility = View.GONE
            editText.visibility = View.VISIBLE
            editText.setText(query)
            editText.setOnEditTextImeBackListener { et, text ->
                val name = text.trim()
                changed.element = name != query
                if (changed.element && name.isNotEmpty()) {
                    // Sent from a copy, so the palette keeps its name until the server accepts the new one.
                    val params = palette.copy().apply { this.label = name }.toJson().toRequestBody()
                    elements.lifecycleScope.launch {
                        setPlaceholdersLoading(true)
                        updatePaletteName(elements, endpoint, palette, params, context, name, holder, et)
                    }
                }
                PalettesViewHolderAction(elements, et, changed, label, icon, container).invoke()
            }
            editText.requestFocus()
            editText.setKeyboardShown(true)
        }
        R.id.delete -> elements.alert(R.string.are_you_sure_q) {
            positiveButton(R.string.remove) {
                elements.lifecycleScope.launch {
                    setPlaceholdersLoading(true)
                    deletePalette(elements, endpoint, palette, context, holder)
                }
            }
            negativeButton(R.string.no) { onDialogDismissed(it) }
        }.show()
    }
}

/**
 * The menu of a colour of [palette]: "copy" copies its hex code, "remove" deletes it on the server
 * and takes it out of the palette ([position] is its index there, when known).
 */
internal fun BrandKitElementsWithPlaceholders<*>.PalettesViewHolder.onPaletteMenuItemClick(
    elements: BrandKitElementsWithPlaceholders<*>,
    color: BrandKitColor,
    holder: BrandKitElementsWithPlaceholders<*>.PalettesViewHolder,
    palette: BrandKitPalette,
    position: Int?,
    item: MenuItem
) {
    when (item.itemId) {
        R.id.copy -> elements.activity?.copyToClipboard(
            color.getHexCode(), R.string.colors, R.string.color_copied_to_clipboard, R.string.error
        )
        R.id.delete -> elements.lifecycleScope.launch {
            holder.setPlaceholdersLoading(true)
            val status = elements.repository.sendRequest<JSONObject>(
                endpoint = LabelFormatter.concat(holder.getEndpoint(), "/", color.assetId),
                method = MethodType.DELETE,
                params = null
            ).status
            // A colour that is already gone counts as removed.
            if (status == 204 || status == 404) {
                if (position != null && palette.colors.getOrNull(position) === color)
                    palette.colors.removeAt(position)
                else
                    palette.colors.remove(color)
                BusEvent("cmdBrandKitPaletteUpdated", palette).postDelayed()
                holder.refreshPalettes()
            } else {
                elements.setLoading()
                holder.setPlaceholdersLoading(false)
            }
        }
    }
}

/**
 * Ends editing a palette name and binds the palettes again: the name field gives way to the title
 * and the edit icon, the keyboard hides and [changed] is cleared.
 */
internal fun bindPalettes(
    elements: BrandKitElementsWithPlaceholders<*>,
    editText: EditTextWithOnBack,
    changed: Ref.BooleanRef,
    title: TextView,
    icon: ImageView,
    container: ViewGroup
) {
    changed.element = false
    editText.setKeyboardShown(false)
    editText.clearFocus()
    editText.visibility = View.GONE
    title.visibility = View.VISIBLE
    icon.visibility = View.VISIBLE
    container.requestLayout()
    elements.refreshEditable()
}

/** The cancel button of the remove question only closes it. */
internal fun onDialogDismissed(dialog: DialogInterface) = dialog.dismiss()
