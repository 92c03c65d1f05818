/*
 * Shows the brand kit's fonts as an expandable list that can be searched, and reuses the shared
 * brand kit list screen for paging, headers and placeholders. Items are loaded from the brand kit
 * context, filtered by filterItems, and written back through setBrandKitFonts. New fonts arrive
 * through bus events, either a picked Google font or an uploaded file, and both go through
 * downloadFont, which inserts the result. The ViewHolder and the expandedItems set share which
 * families are expanded, and setItems clears that set on every reload.
 */
package com.dorderio.app.fragments.library

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.core.view.plusAssign
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.BrandKitFont
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.FileTransferEvent
import com.dorderio.app.model.GoogleFont
import com.dorderio.app.model.getBrandKitFonts
import com.dorderio.app.model.getPaginationData
import com.dorderio.app.model.setBrandKitFontFamilies
import com.dorderio.app.model.setBrandKitFonts
import com.dorderio.app.model.toFontFamilies
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.familyAndVariant
import com.dorderio.app.utilities.fontStyleOf
import com.dorderio.app.utilities.isCompactLayout
import com.dorderio.app.utilities.isPlaceholderEnabled
import com.dorderio.app.utilities.styleName
import com.dorderio.app.utilities.test.brandKit
import com.dorderio.app.utilities.toDisplayStyle
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.recycler.RecyclerItemHolder
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.addArguments
import com.dorderio.core.util.hasActiveView
import com.dorderio.core.util.inflate
import com.dorderio.core.util.isNetworkAvailable
import com.dorderio.core.util.launchInScope
import com.dorderio.core.util.showToastFromFragment
import org.json.JSONObject
import app.ui.ItemPopupMenu

class BrandKit : BrandKitElementsWithPlaceholders<BrandKitFont>() {

  override val screen: Screen = Screen.BRAND_KIT

  override val placeholderMediaPickingFlows = listOf(MediaPickingFlow.LIBRARY_LOGO, MediaPickingFlow.LIBRARY_ICON)

  private val expandedItems = mutableSetOf<BrandKitFont>()

  override val type get() = BrandKitAssetType.FONT

  /**
   * A search shows one column; otherwise compact layouts get two and wider layouts three.
   */
  override val spanCount get() =
      if (!isQueryEmpty())
        1
      else if (isCompactLayout)
        2
      else
        3

  /**
   * One column per 240 pixels of full screen width, with at least one: a width of 1080 gives 4,
   * and a width of 200 gives 0, which is raised to 1.
   */
  fun getColumnCount() = maxOf(1, screenSizeFull.x / 240)

  fun canLoadMore() = true

  fun supportsFilter() = false

  override fun onCreateView(savedInstanceState: Bundle?) {
    super.onCreateView(savedInstanceState)
    // Hands the recycler view to brandKit.fontList once the base class has built the view.
    brandKit.fontList.set(recyclerView)
  }

  override fun getItemsInFolder(folderId: Long) = getBrandKitFonts(brandKitContext)

  override fun setItems(items: Collection<BrandKitFont>?) {
    // Expansion is keyed by item, so old entries are dropped before the new list is bound.
    expandedItems.clear()

    super.setItems(items?.let(::filterItems))
  }

  override fun onAddClick(type: String, elementType: BrandKitAssetType) {
    toolbarActivity?.let {
      val fragment: DialogScreenFragment = DialogScreen.FONT_SOURCES.create()
      fragment.addArguments(Pair("argBrandKitContext", brandKitContext.ordinal))
      it.addFragment(fragment)
    }
  }

  override fun fetchItems(refresh: Boolean) {
    launchInScope(lifecycleScope) {
      // A null result counts as failure, the same as false.
      val success = repository.configRepository.withConfig() == true

      if (refresh) {
        // Marks the pagination data of this screen's fonts (its dataKey, with the "company" or
        // "user" scope) as stale by zeroing its timestamp, so a refresh ignores any cached page
        // for that key.
        getPaginationData(dataKey).setRefreshTime(0L)
      }

      if (success) {
        super.fetchItems(refresh)
      } else {
        // If the config can't be loaded, cached items are shown and a two-line toast follows; its
        // second line depends on whether the network is reachable.
        refreshFromCache()

        if (!success) {
          val msg = getStringRes(R.string.could_not_access_google_fonts)
          showToastFromFragment(
              msg + "\n" + getStringRes(
                  if (activity.isNetworkAvailable()) R.string.please_try_again_soon else R.string.please_check_your_connection
              )
          )
        }
      }
    }
  }

  /**
   * Embedded and system fonts are always dropped. While a query is set, a font stays only if its
   * family matches or one of its ttf sources has a display style that matches.
   */
  fun filterItems(items: Collection<BrandKitFont>): List<BrandKitFont> {
    return items.filter { font ->
      !font.isEmbeddedFont && !font.isSystemFont &&
        !(
        searchQuery.isNotEmpty() &&
            !font.family.matchesCurrentQuery &&
            !font.sources.any { it.type == "ttf" && it.variant.styleName.toDisplayStyle().matchesCurrentQuery }
        )
    }
  }

  override fun onElementSelected(item: BrandKitFont) {
    if (hasActiveView) {
      // The item index is turned into an adapter position with getViewPosition. If the row is off
      // screen, no holder is found and the toggle does nothing.
      val holder = recyclerView.findViewHolderForAdapterPosition(getViewPosition(items.indexOf(item))) as? ViewHolder
      holder?.setExpanded(item, !holder.isExpanded(item))
    }
  }

  override fun copyItem(item: BrandKitFont): BrandKitFont = item.copy() as BrandKitFont

  override fun createPlaceholder(type: String): BrandKitFont {
    // A placeholder has an empty family and keeps the requested type.
    return BrandKitFont("", type)
  }

  override fun createItemFrom(joItem: JSONObject) = BrandKitFont(joItem)

  override fun setItemsInFolder(folderId: Long, value: List<BrandKitFont>?) {
    brandKitContext.setBrandKitFonts(value)
  }

  override fun remove(item: BrandKitFont): BrandKitFont? {
    // Before removal, the matching loaded font is marked incomplete for this brand kit context.
    Fonts.brandKitFonts.find { it.familyName == item.family }?.setCompleteFor(brandKitContext, false)
    // The font families are rewritten only when removal returned an item and the brand kit's font
    // list exists.
    return remove(item, true)?.also {
      if (getBrandKitFonts(brandKitContext) != null)
        brandKitContext.setBrandKitFontFamilies(brandKitContext.toFontFamilies())
    }
  }

  override fun getLayoutResId(viewType: Int) = when (viewType) {
    -2, 22, 23 ->
      R.layout.item_brand_kit_section_fonts
    // Type 0 is a font family row; type 1 uses the add layout but gets its holder from the base
    // class.
    0 ->
      R.layout.item_brand_kit_font_family
    1 ->
      R.layout.item_brand_kit_font_add
    else ->
      super.getLayoutResId(viewType)
  }

  override fun createViewHolder(v: View, viewType: Int): RecyclerItemHolder<BrandKitFont> {
    return when (viewType) {
      -2, 22, 23 -> HeaderViewHolder(v, getStringRes(R.string.fonts))
      0 -> ViewHolder(v)
      else -> return super.createViewHolder(v, viewType)
    }
  }

  /** The fonts section's header (its title and add button) leads the list. */
  override val headerCount get() = 1

  /**
   * With a single span (an active search), every header position uses the font section type. In
   * the compact layout only position 0 differs, and in the wide layout positions 0 and 1 take types
   * 22 and 23; all of them are laid out as the fonts section.
   */
  override fun getHeaderViewType(position: Int) =
      if (spanCount == 1)
        -2
      else if (isCompactLayout)
        if (position == 0) 23 else -2
      else
        when (position) {
          0 -> 22
          1 -> 23
          else -> -2
        }

  private fun downloadFont(url: String, family: String, variant: String, ignoreVariant: Boolean = false) {
    // The progress overlay shows an indeterminate bar while the font downloads.
    progressContainer?.visibility = View.VISIBLE
    uploadProgressBar?.isIndeterminate = true

    // Nothing is downloaded until the brand kit font list has been loaded.
    if (getBrandKitFonts(brandKitContext) != null) {
      val activity = activity ?: return

      Fonts.addFontFromUrl(activity, brandKitContext, url, family, variant, ignoreVariant) { font ->
        if (font != null) {
          // A downloaded family already in the list is treated as a duplicate and is ignored.
          // An empty list is reloaded in full, and otherwise the font is
          // inserted at the top.
          val existingItems = items.filter { it.family == font.family }

          if (existingItems.isNotEmpty()) {
            // A duplicate exists
          } else if (isEmpty()) {
            reloadAndNotify()
          } else {
            add(0, font, false)
          }
        }

        // The overlay is hidden whether or not a font came back.
        progressContainer?.visibility = View.GONE
      }
    }
  }

  fun isQueryEmpty() = searchQuery.isEmpty()

  fun getEmptyState(): Int {
    val emptyState = currentFolderItems?.let {
      // Returns 1 when the folder has items, filtering removes every one, the screen is editable,
      // the list isn't empty and no search applies. Any other case, including null folder items,
      // returns 0.
      if (filterItems(it).isEmpty() && editable && !isEmpty() && (!isSearchable || searchQuery.isEmpty()))
        1
      else
        0
    } ?: 0

    return emptyState
  }

  override val isEmptyStateVisible: Boolean get() {
    // The empty state also shows when placeholders are on and either no fonts are loaded or the
    // brand kit font list is null.
    return (isPlaceholderEnabled &&
        (Fonts.getFonts()
            .isEmpty() || getBrandKitFonts(brandKitContext) == null)) || super.isEmptyStateVisible
  }

  override fun onEventMainThread(event: BusEvent) {
    super.onEventMainThread(event)

    when (event.command) {
      "cmdBrandKitItemsUpdated" -> if (event.data == type)
        reloadAndNotify()

      "cmdFileUploadProgress" -> activity?.let {
        if (it.isFinishing)
          // This return leaves onEventMainThread, not just the let block.
          return
        else {
          progressContainer?.visibility = View.VISIBLE
          val w = event.data as? FileTransferEvent

          // Data that isn't a FileTransferEvent sets the progress to 0 and a determinate bar.
          uploadProgressBar?.progress = w?.progress ?: 0
          uploadProgressBar?.isIndeterminate = w?.indeterminate == true
        }
      }

      "cmdFileUploadFail" -> activity?.let {
        if (it.isFinishing)
          return
        else {
          progressContainer?.visibility = View.GONE
        }
      }

      "cmdFontSelected" -> activity?.let {
        if (it.isFinishing || !hasActiveView)
          return
        else {
          val selectedGFont = event.data as? GoogleFont
          selectedGFont?.let {
            // A picked Google font downloads its first file URL with its first variant.
            downloadFont(
                it.files.values.first(), it.familyName,
                it.variants.first()
            )
          }
        }
      }

      "cmdFileUploaded" -> activity?.let { activity ->
        if (activity.isFinishing || !hasActiveView)
          return
        else {
          progressContainer?.visibility = View.GONE

          // The label holds the family and variant, and the text holds the URL. ignoreVariant is
          // passed as true for uploaded files.
          val (name, variant) = event.label!!.familyAndVariant
          downloadFont(event.text!!, name, variant, true)
        }
      }
    }
  }

  override fun onPause() {
    // The font thread is released before the base class pauses.
    Fonts.releaseFontThread(requireActivity())
    super.onPause()
  }

  override fun onItemClick(v: View, position: Int) {
    // Clicks open the menu only while the list is editable.
    if (editable)
      showItemMenu(v, position)
  }

  override fun showItemMenu(v: View, position: Int) {
    // The item is captured when the menu opens, so the delete action removes that item even if the
    // list changes later.
    val item = items[position]

    activity?.let {
      ItemPopupMenu(it, v, GravityCompat.END).apply {
        setTitles(R.id.delete to R.string.remove)
        inflate(R.menu.brand_kit_font)

        brandKit.button.remove.set(menu.findItem(R.id.delete))

        setOnMenuItemClickListener { menuItem ->
          if (menuItem.itemId == R.id.delete)
            item.remove()

          // Returning true consumes every menu click, not only delete.
          true
        }

        show()
      }
    }
  }

  inner class ViewHolder(v: View) : BrandKitElements<BrandKitFont>.ElementViewHolder(v) {
    /**
     * The views are looked up lazily without synchronization.
     */
    private val progressBar by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.progressBar) }

    private val fontFamilyText by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvFontFamily) }

    private val stylesContainer by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ViewGroup>(R.id.llStyles) }

    override fun bind(position: Int, item: BrandKitFont) {
      super.bind(position, item)

      // Null when there is no ttf source or more than one; the regular source is then used as a
      // fallback.
      val ttfSource = item.sources.filter { it.type == "ttf" }.singleOrNull()

      val ttfVariant = ttfSource?.variant?.styleName

      val source = ttfSource ?: item.findSource("regular", null)

      // A single non-Regular ttf style is added to the name: family Lato with a Bold ttf source
      // shows "Lato" followed by Bold's display style.
      fontFamilyText.text = if (ttfVariant != null && ttfVariant != "Regular")
        "${item.family} ${ttfVariant.toDisplayStyle()}"
      else
        item.family

      // The typeface is cleared and the spinner shown until the async load finishes.
      fontFamilyText.typeface = null
      progressBar.visibility = View.VISIBLE

      val activity = activity ?: return

      Fonts.loadTypeface(
          activity,
          brandKitContext.toFontFamilies(mutableListOf(item)).first(),
          fontStyleOf(ttfVariant ?: source?.variant?.styleName ?: "Regular", source?.width),
          source
      ) { typeface ->
        if (itemPosition == position) {
          progressBar.visibility = View.INVISIBLE
          fontFamilyText.typeface = typeface
        }
      }

      // Restores the expansion state recorded for this item.
      setExpanded(item, isExpanded(item))
    }

    override fun setEditing(value: Boolean) {
      // Do nothing
    }

    fun isExpanded(item: BrandKitFont) = item in expandedItems

    @SuppressLint("SetTextI18n")
    fun setExpanded(item: BrandKitFont, expanded: Boolean) {
      if (expanded)
        // The shared set is updated first so that later binds restore the same state.
        expandedItems += item
      else
        expandedItems -= item

      // Style rows are rebuilt from scratch on each call.
      stylesContainer.removeAllViews()

      if (expanded) {
        val position = itemPosition ?: return
        // The item is re-read from the adapter position, so the rows reflect the current list.
        val item = items[position]

        item.sources.forEach { source ->
          if (source.type == "ttf") {
            val variant = source.variant.styleName
            val row = stylesContainer.inflate(R.layout.font_style)
            val progressBar = row.findViewById<View>(R.id.progressBar)
            val fontFamilyText = row.findViewById<TextView>(R.id.tvFontFamily)

            fontFamilyText.text = item.family
            fontFamilyText.typeface = null

            // A width that differs from the variant is added as a prefix, ignoring case. Width
            // Condensed with variant Bold gives "Condensed " plus Bold's display style; a width
            // equal to the variant adds nothing.
            row.findViewById<TextView>(R.id.tvStyle).text = (source.width?.takeIf { !variant.equals(it, true) }
                ?.let { "$it " } ?: "") + variant.toDisplayStyle()

            val activity = activity ?: return

            Fonts.loadTypeface(
                activity,
                brandKitContext.toFontFamilies(mutableListOf(item)).first(),
                fontStyleOf(variant, source.width),
                source
            ) { typeface ->
              if (itemPosition == position) {
                progressBar.visibility = View.INVISIBLE
                fontFamilyText.typeface = typeface
              }
            }

            stylesContainer += row
          }
        }
      }
    }
  }
}
