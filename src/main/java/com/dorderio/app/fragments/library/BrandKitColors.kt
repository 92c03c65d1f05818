/*
 * A brand kit screen that lists colors: loose colors first, then one section row per palette
 * followed by that palette's colors, with an add-palette footer. Rows come from the caches held by
 * brandKitContext. The add, remove and set overrides edit those caches and the adapter together,
 * then post cmdBrandKitPaletteUpdated. Picking a color opens ColorPickerActivity with request code
 * 9103, and the result goes through selectColor, which reads editingColor and targetPalette. Those
 * two fields must be set before the picker opens. Requests made before palettes load are parked in
 * pendingColorPalette, selectedPalette or addPaletteRequested, and fetchItems handles and clears
 * them after the palette fetch finishes.
 */
package com.dorderio.app.fragments.library

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.cardview.widget.CardView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.ColorPickerActivity
import com.dorderio.app.model.BrandKitColor
import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.brandKitColors
import com.dorderio.app.model.brandKitPalettes
import com.dorderio.app.model.setBrandKitColors
import com.dorderio.app.model.toColorsWithSections
import com.dorderio.app.utilities.toColorCode
import com.dorderio.core.util.createInputAlertWithResIds
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.model.ApiResult
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.addToRecentColors
import com.dorderio.app.utilities.brandKitFeaturesEnabled
import com.dorderio.app.utilities.normalizedColor
import com.dorderio.app.utilities.test.brandKit
import com.dorderio.app.utilities.toRequestBody
import com.dorderio.businesscards.R
import com.dorderio.core.base.colorHex
import com.dorderio.core.base.dimen
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.localizedString
import com.dorderio.core.util.copyToClipboard
import com.dorderio.core.util.createInputAlert
import com.dorderio.core.util.createIntent
import com.dorderio.core.util.createTextInputAlert
import com.dorderio.core.util.launchSuspended
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.setPaddingTop
import com.dorderio.core.util.showTooltip
import kotlin.coroutines.cancellation.CancellationException
import org.json.JSONObject
import app.ui.ItemPopupMenu as AppPopupMenu

/**
 * The element type is BrandKitColor, and section rows are also BrandKitColor items whose type is
 * "SECTION".
 */
class BrandKitColors : BrandKitElements<BrandKitColor>() {

  /**
   * The picked color and its target palette, kept when the event arrives before any palette rows
   * are listed; fetchItems selects the color after the reload and then clears this.
   */
  private var pendingColorPalette: Pair<Int, BrandKitPalette>? = null
  /**
   * Read from the argPalette argument only on a fresh create, not after a restore; the list
   * scrolls to this palette once palette rows are present, and then it is cleared.
   */
  private var selectedPalette: BrandKitPalette? = null
  /**
   * Target of a new color picked in the picker; null adds it to the loose colors.
   */
  internal var targetPalette: BrandKitPalette? = null
  /**
   * When non-null, selectColor recolors this color instead of adding a new one.
   */
  internal var editingColor: BrandKitColor? = null

  /** Rebinds the rows after the color or palette being edited changed. */
  internal fun refreshEditingState() = reloadAndNotify()

  /**
   * Taken from the "item" argument, or 0 when it is absent; the picker opens on this color by
   * default.
   */
  private var initialColor = 0
  /**
   * Set when add palette is tapped before palettes are loaded; fetchItems shows the dialog once
   * the load ends.
   */
  private var addPaletteRequested = false

  override val screen
    get() = Screen.BRAND_KIT_COLORS

  override val type
    get() = BrandKitAssetType.COLOR

  override fun createPlaceholder(type: String) = BrandKitColor(type)

  override fun copyItem(item: BrandKitColor) = item.clone()

  override fun createItemFrom(joItem: JSONObject) = BrandKitColor(joItem)

  /**
   * With no folders the loose colors are returned; with folders, they are returned only if some
   * folder has assetId 0, otherwise an empty list.
   */
  override fun getItemsInFolder(folderId: Long): MutableList<BrandKitColor>? =
    folders?.let { f -> if (f.any { it.assetId == 0L }) brandKitContext.brandKitColors else ArrayList() } ?: brandKitContext.brandKitColors

  override fun setItemsInFolder(folderId: Long, value: List<BrandKitColor>?) {
    brandKitContext.setBrandKitColors(value)
  }

  /**
   * Also true while palettes are not loaded yet.
   */
  fun isEmptyRoot() = isEmpty() || brandKitContext.brandKitPalettes == null

  override fun add(m: BrandKitColor) {
    // Palette colors go to the front of their palette block. Example: the first palette section
    // row is at index 4, editable, and this color goes into the third palette after palettes of 3
    // and 5 colors. Then base is 5 and offset is (3+1)+(5+1)=10, so the insert is at 15. That is
    // the row just after the third section row (section 4, colors 5–7, section 8, colors 9–13,
    // section 14).
    val i = if (m.palette > 0L) {
      val i = items.indexOfFirst { it.type == "SECTION" && it.palette > 0L }
      val basePosition = if (i < 0) items.size else if (editable && m.type != "SECTION") i + 1 else i
      // Throws if the color's palette id is not among the loaded palettes.
      val f = findPalette(m)!!
      val p = brandKitContext.brandKitPalettes!!
      val insertPosition = basePosition + p.subList(0, p.indexOf(f)).sumOf { it.colors.size + 1 }
      // Add to the cache
      if (m.type.equals(this.type.name, true))
        f.colors.add(0, m)
      // Reaching 6 colors hides the section's add button (see PaletteViewHolder.bind), so the
      // section row just above the insert point is rebound.
      if (f.colors.size == 6)
        notifyItemChanged(insertPosition - 1)
      BusEvent("cmdBrandKitPaletteUpdated", f).postDelayed()

      insertPosition
    } else {
      brandKitContext.brandKitColors?.add(0, m)
      // A sixth loose color changes how the top section row renders, so that row (view position
      // 0) is refreshed; the color's own row is inserted by add below.
      if (brandKitContext.brandKitColors?.size == 6)
        notifyViewChanged(0)
      BusEvent("cmdBrandKitPaletteUpdated", brandKitContext.defaultPalette()).postDelayed()

      0
    }
    add(i, m, false)
  }

  override fun getItemsOrNull(): List<BrandKitColor>? {
    val items = currentFolderItems
    val palettes = brandKitContext.brandKitPalettes?.let {
      it.toColorsWithSections(editable, folders)
    }

    // Palette rows follow the current folder's loose colors; without loaded palettes, only the
    // loose colors are shown.
    return if (items != null && palettes != null) items + palettes else items ?: super.getItemsOrNull()
  }

  private fun findPalette(m: BrandKitColor): BrandKitPalette? =
    if (m.palette > 0L)
      brandKitContext.brandKitPalettes?.firstOrNull { it.paletteId == m.palette }
    else
      null

  override fun setItems(items: Collection<BrandKitColor>?) {
    // A palette id of 0 or less is dropped; otherwise the scroll target is set only when the new
    // items include palette rows.
    selectedPalette?.let {
      if (it.paletteId <= 0L)
        selectedPalette = null
      else {
        if (!items.isNullOrEmpty()) {
          if (items.any { palette -> (palette as BrandKitColor).palette > 0L }) {
            val i = items.indexOfFirst { color -> (color as BrandKitColor).palette == it.paletteId && color.type != "SECTION" }
            scrollPosition = getViewPosition(i)
            selectedPalette = null
          }
        }
      }
    }

    super.setItems(items)

    // A deferred request still pending triggers a reload.
    if (addPaletteRequested || pendingColorPalette != null || selectedPalette != null)
      lifecycleScope.launchSuspended { reload() }
  }

  private fun buildAddPaletteDialog() =
    createInputAlertWithResIds(R.string.add_new_palette, R.string.name, inputTypeFlags = 8192) { s ->
      createPalette(s)
    }

  private fun createPalette(name: String): Int? {
    if (name.isNotEmpty()) {
      val m = BrandKitPalette().apply {
        // The new order is one past the last palette's order, or 1 for an empty list (for example,
        // last order 4 gives 5); if palettes are not loaded, the order is omitted.
        if (this@BrandKitColors.brandKitContext.brandKitPalettes != null)
          this@BrandKitColors.brandKitContext.brandKitPalettes!!.lastOrNull()?.order.let { order = (it ?: 0) + 1 }
        else
          omitOrder = true
        label = name
      }
      showProgress()

      Analytics.logSimpleEvent("Add library palette")
      lifecycleScope.FirestarterK<JSONObject>(
        env = brandKitContext.baseUrl,
        endpoint = BrandKitAssetType.PALETTE.buildPath(brandKitContext.isCompany),
        method = MethodType.POST,
        params = m.toJson().toRequestBody()
      ) { result ->
        if (result.result != null)
          reload()
        else
          hideProgress()
      }
      return null
    }

    return R.string.must_not_be_empty
  }

  override val addPlaceholder get() = 0

  /**
   * The one header row exists only in editable mode.
   */
  override val headerCount get() = if (editable) 1 else 0

  override val spanCount get() =
    (screenSize.x - 24.dpToPx.toInt()).let { w ->
      val i = dimen(R.dimen.color_circle_diameter)
      val columnGap = dimen(R.dimen.color_circle_margin) * 2
      w / (i + columnGap)
    }

  override fun getLayoutResId(viewType: Int) =
    when (viewType) {
      -2 -> R.layout.item_brand_kit_section_colors // add palette footer
      3 -> R.layout.item_brand_kit_palette // palette section
      0 -> R.layout.item_color
      else -> super.getLayoutResId(viewType)
    }

  override fun createViewHolder(v: View, viewType: Int) =
    when (viewType) {
      -2 -> AddPaletteViewHolder(v)
      3 -> PaletteViewHolder(v)
      0 -> ViewHolder(v)
      else -> super.createViewHolder(v, viewType)
    }

  /**
   * Plain and long clicks share one handler and differ only by the flag.
   */
  override fun onItemClick(v: View, position: Int) =
    onItemClick(v, position, differentiateLongClick = false)

  override fun onItemLongClick(v: View, position: Int) =
    onItemClick(v, position, differentiateLongClick = true)

  override fun onAddClick(type: String, elementType: BrandKitAssetType) {
    // Clearing both fields makes the picked color a new loose color.
    if (assertBrandKitUnlocked()) {
      editingColor = null
      targetPalette = null
      openColorPicker()
    }
  }

  /**
   * The result returns through onActivityResult under request code 9103; the context ordinal tells
   * the picker which asset set, company or user, is being edited.
   */
  fun openColorPicker(color: Int = initialColor) {
    activity?.let {
      createIntent(it, ColorPickerActivity::class.java,
        "argShowBrandKitAndAddToRecent" to false,
        "item" to color,
        "argDisableNoColorOption" to true,
        "argBrandKitContext" to (if (brandKitContext.isCompany) BrandKitContext.EDITOR_COMPANY_ASSETS else BrandKitContext.EDITOR_USER_ASSETS).ordinal
      )
    }?.let { startActivityForResult(it, 9103) }
  }

  fun canSelectNoParent() = false

  fun isFeatureEnabled() = brandKitFeaturesEnabled()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    selectedPalette = if (savedInstanceState == null) arguments?.getString("argPalette")?.let { BrandKitPalette(JSONObject(it)) } else null
    // Editing stays on only for managers and editors.
    editable = editable && (brandKitContext.isManager || brandKitContext.isEditor)
    initialColor = arguments?.getInt("item") ?: 0
  }

  override fun onCreateView(savedInstanceState: Bundle?) {
    super.onCreateView(savedInstanceState)
    recyclerView.setPaddingTop(12.dpToPx.toInt())
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    if (requestCode == 9103 && resultCode == Activity.RESULT_OK)
      // A missing extra becomes color 0.
      selectColor(data?.getIntExtra("item", 0) ?: 0)
  }

  override fun fetchItems(refresh: Boolean) {
    // Inside a folder (folderId > 0), a refresh goes to the two-argument overload and skips the
    // palette fetch below.
    if (refresh && !(folderId <= 0L)) {
      fetchItems(refresh, false)
      return
    }
    lifecycleScope.launchSuspended {
      val result = repository.fetchAssets(brandKitContext, BrandKitAssetType.PALETTE, activity)
      if (result is ApiResult.Success<*, *>) {
        updateDataAge()
        // The fetch is expected to have filled the palette cache on success.
        val sections = brandKitContext.brandKitPalettes!!.toColorsWithSections(editable, folders)
        if ((folderId <= 0L))
          setItems(sections)
        else
          updateItems(sections)
      } else if (visibleToUser) {
        showError()
      }
      hideProgress()
      if (addPaletteRequested) {
        // The request is cleared even when palettes are still null; in that case no dialog
        // appears.
        addPaletteRequested = false
        if (brandKitContext.brandKitPalettes != null)
          buildAddPaletteDialog()
      }
      val pending = pendingColorPalette
      if (pending != null) {
        val i = items.indexOfFirst { it.palette == pending.second.paletteId && it.type != "SECTION" }
        scrollToPosition(getViewPosition(i))
        // selectColor uses targetPalette, which the add-color event already set to this same
        // palette.
        selectColor(pending.first)
        pendingColorPalette = null
      } else {
        selectedPalette?.let { palette ->
          val i = items.indexOfFirst { it.palette == palette.paletteId && it.type != "SECTION" }
          scrollToPosition(getViewPosition(i))
          selectedPalette = null
        }
      }
    }
  }

  override fun onEventMainThread(event: BusEvent) {
    if (event.command == "cmdAddColorToBrandKit") {
      // The color arrives in the event's count field, and the optional palette in data.
      val color = event.count
      val palette = event.data as? BrandKitPalette
      editingColor = null
      targetPalette = palette
      // Palette rows are not listed yet, so the color is parked and applied after the reload.
      if (palette != null && (isEmpty() || items.none { it.palette > 0L })) {
        pendingColorPalette = color to palette
        reload()
      } else {
        if (palette != null) {
          val i = items.indexOfFirst { it.palette == palette.paletteId && it.type == "SECTION" }
          scrollToPosition(getViewPosition(i))
        } else {
          scrollToPosition(0)
        }
        selectColor(color)
      }
    } else  {
      super.onEventMainThread(event)
    }
  }

  private fun onItemClick(v: View, position: Int, differentiateLongClick: Boolean) {
    // Branch order: an editor's plain click selects the color; a plain click by a non-manager
    // returns the color to the calling activity and finishes it. Any other click in editable mode
    // opens the menu. A non-editable long click copies the hex code, and any other click shows a
    // tooltip.
    val item = items[position]
    // A long click is checked differently from a plain click; assertBrandKitUnlocked gets the inverse of
    // differentiateLongClick.
    if (!assertBrandKitUnlocked(!differentiateLongClick))
      return
    if (!differentiateLongClick && brandKitContext.isEditor) {
      BusEvent("cmdColorSelected", count = item.getColorInt(), data = item).postDelayed()
      selectElement(item, null)
    } else if (!differentiateLongClick && !brandKitContext.isManager) {
      addToRecentColors(item.getColorInt())
      activity?.setResult(Activity.RESULT_OK, Intent().putExtra("item", item.getColorInt()))
      activity?.finish()
    } else if (editable) {
      val activity = activity ?: return
      AppPopupMenu(activity, v).apply {
        setTitles(
          R.id.edit_name to if (!item.label.isNullOrEmpty()) R.string.edit_name else R.string.add_name,
          R.id.edit to R.string.edit,
          R.id.delete to R.string.remove
        )
        itemIds = intArrayOf(R.id.copy, R.id.edit_name, R.id.delete)
        inflate(R.menu.brand_kit_color)
        // Set after inflate, because the menu items exist only then; the copy entry is titled with
        // the hex code itself.
        menu.findItem(R.id.copy).title = item.getHexCode()
        setOnMenuItemClickListener { menuItem ->
          when (menuItem.itemId) {
            R.id.copy -> this@BrandKitColors.activity?.copyToClipboard(
              item.getHexCode(), R.string.colors, R.string.color_copied_to_clipboard, R.string.error
            )
            R.id.delete -> item.remove()
            R.id.edit -> {
              editingColor = item
              targetPalette = null
              openColorPicker(item.getColorInt())
            }
            R.id.edit_name -> createTextInputAlert(
              item.getHexCode(), localizedString(R.string.name), text = item.label, inputType = 8192
            ) { name ->
              item.update { label = name }
              null
            }
          }
          // Returning true marks the menu click as handled.
          true
        }
        show()
      }
    } else if (differentiateLongClick) {
      activity?.copyToClipboard(item.getHexCode(), R.string.colors, R.string.color_copied_to_clipboard, R.string.error)
    } else {
      val label = item.label
      showTooltip(v, if (!label.isNullOrEmpty()) label else colorHex(item.getColorInt()))
    }
  }

  override fun onElementSelected(item: BrandKitColor) {
    if (assertBrandKitUnlocked(true)) {
      // Non-managers leave the screen before the selection is broadcast.
      if (!brandKitContext.isManager)
        closeScreen()
      BusEvent("cmdBrandKitElementSelected", data = item, extra = brandKitContext).postDelayed()
    }
  }

  /**
   * Deletes the palette on the server by its assetId; locally, the palette and every row carrying
   * its paletteId (section and colors) are dropped only on 204 or 404.
   */
  override fun onSectionRemoved(item: BrandKitColor) {
    Analytics.logSimpleEvent("Remove library palette")
    val f = findPalette(item)!!
    val urlString = "${BrandKitAssetType.PALETTE.buildPath(brandKitContext.isCompany)}/${f.assetId}"

    lifecycleScope.FirestarterK<JSONObject>(
      env = brandKitContext.baseUrl,
      endpoint = urlString,
      method = MethodType.DELETE
    ) {
      if (it.status != 204 && it.status != 404) // 204: deleted, 404: already gone
        showError(true)
      else {
        brandKitContext.brandKitPalettes!!.remove(f)
        removeAll { color -> color.palette == f.paletteId }
        BusEvent("cmdBrandKitPaletteUpdated", data = f, flag = true).postDelayed()
      }
      hideProgress()
    }
  }

  override fun add(position: Int, items: Collection<BrandKitColor>) {
    addAll(position, items, false)
  }

  override fun remove(item: BrandKitColor): BrandKitColor? {
    val f = findPalette(item)
    val colors = f?.colors ?: brandKitContext.brandKitColors
    // The removal matches by assetId. A color that is not found makes removeAt(-1) throw, and this
    // is logged. Landing at 5 colors (for example, 6 to 5) means the add button can show again, so
    // the section row is rebound.
    val sectionTurnedHidden = colors?.let { c -> try {
      c.removeAt(c.indexOfFirst { it.assetId == item.assetId })
    } catch (e: Throwable) {
      // Cancellation is rethrown so coroutine cancellation still propagates.
      if (e is CancellationException) throw e
      logThrowable(6, e)
    }; c.size == 5 } ?: false

    // For loose colors the top section row at view position 0 is refreshed. For palette colors the
    // matching section row is refreshed, and the whole list is refreshed if that row cannot be found.
    if (f == null && sectionTurnedHidden)
      notifyViewChanged(0)
    else if (f != null && sectionTurnedHidden) {
      val i = items.indexOfFirst { it.type == "SECTION" && it.palette == f.paletteId }
      if (i > -1)
        notifyItemChanged(i)
      else
        notifyDataSetChanged()
    }

    BusEvent("cmdBrandKitPaletteUpdated", f ?: brandKitContext.defaultPalette()).postDelayed()

    return remove(item, false)
  }

  /**
   * Renaming a section row renames its palette: a PATCH sends a copy with the new label. The
   * cached palette and the row change only after a successful response.
   */
  override fun onItemRenamed(item: BrandKitColor, viewHolder: ElementViewHolder?, name: String) {
    Analytics.logSimpleEvent("Update library palette")
    val f = findPalette(item)!!
    val m = f.copy().apply {
      label = name
    }
    val body = m.toJson().toRequestBody()
    val urlString = "${BrandKitAssetType.PALETTE.buildPath(brandKitContext.isCompany)}/${f.assetId}"

    lifecycleScope.FirestarterK<JSONObject>(
      env = brandKitContext.baseUrl,
      endpoint = urlString,
      method = MethodType.PATCH,
      params = body
    ) { result ->
      if (result.result != null) {
        f.label = name
        updateItem(copyItem(item).apply { label = name }) { it.assetId == item.assetId }
        BusEvent("cmdBrandKitPaletteUpdated", f).postDelayed()
      }
    }
  }

  override fun set(position: Int, item: BrandKitColor): BrandKitColor {
    val f = findPalette(item)
    val colors = f?.colors ?: brandKitContext.brandKitColors
    // The cache entry is replaced by assetId match; if none matches, index -1 throws and is
    // logged, and the adapter is still updated.
    colors?.let { c -> try {
      c[c.indexOfFirst { it.assetId == item.assetId }] = item
    } catch (e: Throwable) {
      if (e is CancellationException) throw e
      logThrowable(6, e)
    } }

    BusEvent("cmdBrandKitPaletteUpdated", f ?: brandKitContext.defaultPalette()).postDelayed()

    return set(position, item, false)
  }

  inner class ViewHolder(v: View) : BaseItemHolder(v) {
    val colorCircle: CardView = v.findViewById(R.id.cvCircle)

    override fun bind(position: Int, item: BrandKitColor) {
      colorCircle.setCardBackgroundColor(item.getColorInt())
    }
  }

  private fun selectColor(color: Int) {
    // The color is normalized before being stored as a color code.
    val colorValue = normalizedColor(color)
    val editingColor = editingColor
    if (editingColor != null)
      editingColor.update { colorCode = colorValue.toColorCode() }
    else
      BrandKitColor().add(targetPalette?.colors ?: currentFolderItems,
        { it.palette = targetPalette?.paletteId ?: 0L }
      ) {
        it.palette = targetPalette?.paletteId ?: 0L
        it.colorCode = colorValue.toColorCode()
      }
  }

  inner class PaletteViewHolder(v: View) : SectionViewHolder(v) {
    private val addButton by lazy(LazyThreadSafetyMode.NONE) {
      v.findViewById<View>(R.id.bAdd)
    }

    init {
      // The clicked row's palette becomes the target; this acts only while unlocked and
      // isRegistering.
      addButton.setOnPositionClickListener {
        if (assertBrandKitUnlocked() && isRegistering) {
          editingColor = null
          targetPalette = findPalette(items[it])
          openColorPicker()
        }
      }

      // The button starts hidden until bind decides; it shows only when editable and the palette
      // has fewer than 6 colors.
      addButton.visibility = View.INVISIBLE
    }

    override fun bind(position: Int, item: BrandKitColor) {
      super.bind(position, item)

      val palette = findPalette(item)
      if (palette != null)
        brandKit.colorList.button.addToPalette.set(addButton, palette.label)
      else
        brandKit.colorList.button.add.set(addButton)
      addButton.visibility = if (editable && palette?.colors?.takeIf { it.size < 6 } != null) View.VISIBLE else View.INVISIBLE
    }
  }

  inner class AddPaletteViewHolder(v: View) : ItemHolder(v) {
    /**
     * All setup happens once in init, so bind has nothing to do.
     */
    override fun bind(position: Int, item: BrandKitColor) = Unit

    init {
      val action = v.findViewById<View>(R.id.bAddPalette)
      brandKit.colorList.button.addPalette.set(action)
      action.setOnClickListener { onAddPaletteClick() }
    }

    private fun onAddPaletteClick() {
      if (assertBrandKitUnlocked(target = "Brand Kit Palettes")) {
        // With palettes loaded, the dialog opens at once; otherwise the request is kept for
        // fetchItems, and a reload starts only while isRegistering.
        if (brandKitContext.brandKitPalettes != null) {
          buildAddPaletteDialog()
        } else if (isRegistering) {
          addPaletteRequested = true
          reload()
        } else {
          addPaletteRequested = true
        }
      }
    }
  }
}

/** The loose colors of the context, outside any palette, as the palette whose id is 0. */
private fun BrandKitContext.defaultPalette() = BrandKitPalette().apply {
  // Colors are assigned only when loose colors are loaded; otherwise the palette keeps its default
  // colors.
  brandKitColors?.let { colors = it }
}
