/*
 * A recycler-backed picker lists Media items and hands the chosen one either to the shared
 * MediaPickerViewModel (multiselect) or to the app through delayed BusEvents. onCreate reads the
 * picking flow, brand kit context and AI options from the arguments. Those values then decide the
 * layouts, the AI header's behaviour, the empty message and how a selection is delivered. In
 * onCreateView the picker watches the view model's selection and redraws only the cells whose
 * selection number changed. Each cell loads its thumbnail: SVG files are parsed in the background,
 * while bitmaps are loaded from a chosen URL, and the URL of a just-created item is pinged until
 * it is available.
 */
package com.dorderio.app.fragments.create

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.main.EditorActivity
import com.dorderio.app.fragments.editor.LockableRecyclerScreenFragment
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitImage
import com.dorderio.app.model.Media
import com.dorderio.app.model.BrandKitLogoOrIcon
import com.dorderio.app.model.BusEvent
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.SupportContact
import com.dorderio.app.utilities.aiBrandingEnabled
import com.dorderio.app.utilities.aiImagesEnabled
import com.dorderio.app.utilities.aiLogosEnabled
import com.dorderio.app.utilities.fitToGrid
import com.dorderio.app.utilities.pingUntilAvailable
import com.dorderio.app.utilities.placeholderDrawable
import com.dorderio.app.utilities.showAiIcon
import com.dorderio.app.utilities.sharpPictureOrNull
import com.dorderio.app.utilities.useAsset
import com.dorderio.app.utilities.useCustomAiButton
import com.dorderio.app.utilities.withSizeFolder
import com.dorderio.core.activity.DrawerActivity
import com.dorderio.core.base.displaySize
import com.dorderio.core.base.dp
import com.dorderio.core.base.formatString
import com.dorderio.core.base.primaryColor
import com.dorderio.core.base.recycler.RecyclerItemHolder
import com.dorderio.core.base.toLocalizedString
import com.dorderio.core.util.args
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.bind
import com.dorderio.core.util.bindOptional
import com.dorderio.core.util.capitalized
import com.dorderio.core.util.doAsync
import com.dorderio.core.util.fitToRecycler
import com.dorderio.core.util.identifier
import com.dorderio.core.util.isAlive
import com.dorderio.core.util.resizeTo
import com.dorderio.core.util.resumeTransition
import com.dorderio.core.util.screenKey
import com.dorderio.core.util.setImageRes
import com.dorderio.core.util.takeIfNotEmpty
import com.dorderio.core.util.uiThread
import com.dorderio.core.util.withPlaceholder
import com.dorderio.businesscards.R
import com.google.android.material.button.MaterialButton
import com.pixplicity.sharp.Sharp
import com.pixplicity.sharp.SharpDrawable
import java.io.File
import java.net.URL
import kotlin.LazyThreadSafetyMode
import kotlin.math.min
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

abstract class MediaPicker : LockableRecyclerScreenFragment<Media>() {
  companion object {
    /**
     * View types returned by getItemViewType. Any item that is neither locked nor has an asset
     * gets 0, and -1 and -2 are the pagination and AI header rows handled in getLayoutResId.
     */
    const val TYPE_LOCKED = 11
    const val TYPE_UNLOCKED = 12

    // Items kept for restoring the list after the instance state was saved, keyed by screen
    private val cachedSelections = mutableMapOf<String, List<Media>>()
  }

  val viewModel by activityViewModels<MediaPickerViewModel>()
  /**
   * Computed once per fragment instance from its hashCode. It tags the selections and refresh
   * actions this picker sends, so that selection changes can be matched back to this list.
   */
  private val sourceKey by lazy { hashCode().toString() }

  /**
   * Stays EDITOR_IMAGE unless onCreate finds an argMediaPickingFlow argument.
   */
  var flow = MediaPickingFlow.EDITOR_IMAGE
  var addOwnElements = false
  var brandKitContext: BrandKitContext? = null
  private var hasSavedState = false
  private var showAi = true
  /**
   * When true, bound images are tagged with their item and resume the pending transition after
   * loading.
   */
  open val isAutoSized = false

  override val layoutRes: Int
    get() = R.layout.fragment_list

  /**
   * The empty-list text depends only on whether the flow is a video flow.
   */
  override val emptyMessageRes: Int get() =
    if (flow.isVideo()) R.string.you_seem_to_have_no_videos_try_another_source
    else R.string.you_seem_to_have_no_photos_try_another_source

  /**
   * Empty when the argument is missing. Any non-empty value makes the AI header report "SMB" as
   * its source.
   */
  private var onboardingWorkspace = ""

  /**
   * False for video flows or when the showAi argument is false. Logo flows, meaning LIBRARY_ICON
   * or any flow name ending in "_LOGO" in any case (for example EDITOR_QR_LOGO), follow
   * aiLogosEnabled, and every other flow follows aiImagesEnabled.
   */
  val isAiAvailable: Boolean
    get() = showAi && !flow.isVideo() && if (flow == MediaPickingFlow.LIBRARY_ICON || flow.name.endsWith("_LOGO", true))
      aiLogosEnabled
    else
      aiImagesEnabled

  /**
   * Needs both one of the five editor flows and an EditorActivity host. An editor flow shown in
   * another activity counts as non-editor.
   */
  val isEditorFlow: Boolean
    get() = (flow == MediaPickingFlow.EDITOR_IMAGE || flow == MediaPickingFlow.EDITOR_BACKGROUND
        || flow == MediaPickingFlow.EDITOR_QR_LOGO || flow == MediaPickingFlow.EDITOR_VIDEO
        || flow == MediaPickingFlow.EDITOR_AUDIO) && activity is EditorActivity

  fun supportsPaging(): Boolean = true

  /**
   * The cached list is returned only when the fragment is being recreated from saved state, so a
   * fresh instance starts empty even if the map holds an entry for its screen.
   */
  override val cachedItems: List<Media>
    get() = if (hasSavedState) cachedSelections[screenKey] ?: emptyList() else emptyList()

  override fun onCreateView(savedInstanceState: Bundle?) {
    super.onCreateView(savedInstanceState)
    val padding = 2.dp
    recyclerView.setPadding(padding, padding, padding, padding)
    setMaxRecycledViews(TYPE_LOCKED)
    setMaxRecycledViews(TYPE_UNLOCKED)
    // A snapshot of the previous selection, compared index by index against each new state. A cell
    // is redrawn only if its entry belongs to this source (or has no source), has a position, and
    // holds different media at that index than before. For example, going from [A, B] to [B]
    // redraws B's cell, because B moved to index 0 and its number changes from 2 to 1.
    var currentSelection = viewModel.state.value.selection
    viewModel.state.onEach { state ->
      state.selection
          .filterIndexed { index, it -> (it.mediaSourceId == null || it.mediaSourceId == sourceKey) && currentSelection.getOrNull(index)?.media != it.media && it.mediaSourcePosition != null }
          .forEach { notifyItemChanged(it.mediaSourcePosition!!) }
      // Taken after notifying, so the next emission is compared with this state.
      currentSelection = state.selection
    }.launchIn(viewLifecycleOwner.lifecycleScope)
  }

  override fun getItemViewType(position: Int): Int {
    val item = items[position]
    return when {
      // Paid items are locked when they carry a price code or are not included in the
      // subscription. A paid item with no price code that is included falls through to the asset
      // check.
      item.paid && (item.priceCode != null || !item.includedInSubscription) -> TYPE_LOCKED
      item.asset != null -> TYPE_UNLOCKED
      else -> 0
    }
  }

  override fun getLayoutResId(viewType: Int) = when (viewType) {
    -1 -> {
      // The base result is discarded; only the pagination progress layout is used.
      super.getLayoutResId(viewType)
      R.layout.progress_pagination
    }
    -2 -> if (flow == MediaPickingFlow.LIBRARY_ICON || flow.name.endsWith("_LOGO", true)) R.layout.item_ai_logo_header else R.layout.item_ai_image_header
    TYPE_LOCKED -> R.layout.item_image_locked
    TYPE_UNLOCKED -> R.layout.item_image_unlocked
    else -> R.layout.item_image
  }

  override fun createViewHolder(v: View, viewType: Int): RecyclerItemHolder<Media> = when (viewType) {
    -1 -> super.createViewHolder(v, viewType)
    -2 -> AiHeaderViewHolder(v)
    else -> ViewHolder(v)
  }

  override fun onItemClick(v: View, position: Int) {
    val item = items[position]
    select(item, v, position)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    args.let {
      if (it.containsKey("argMediaPickingFlow")) {
        // The !! is covered by the containsKey check. valueOf throws if the stored name matches no
        // MediaPickingFlow constant.
        val flatName = it.getString("argMediaPickingFlow")!!
        flow = MediaPickingFlow.valueOf(flatName)
      }

      addOwnElements = it.getBoolean("argAddOwnElements")

      val contextIndex = it.getInt("argBrandKitContext", -1)
      // Stored as an ordinal, with -1 (also the default) meaning no context. For example, 0 gives
      // the first BrandKitContext constant.
      brandKitContext = if (contextIndex < 0) null else BrandKitContext.values()[contextIndex]

      // Recorded so that cachedItems serves the saved list only after recreation.
      hasSavedState = savedInstanceState != null
      showAi = it.getBoolean("showAi", true)
      onboardingWorkspace = it.getString("argOnboardingWorkspaceForCustomization") ?: ""
    }
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)

    // Stores the current items in the companion map, which outlives this instance, under the
    // screen key. Nothing is stored when the fragment has no screen key.
    screenKey?.let { cachedSelections[it] = items }
  }

  override fun onEventMainThread(event: BusEvent) {
    super.onEventMainThread(event)

    // Reloads so that items locked before the unlock are rebuilt with their new view type.
    if (event.command == "cmdNotifyProUnlocked") reload()
  }

  override fun onRefresh() {
    super.onRefresh()
    // Tells the view model to refresh the media source tagged with this picker's key.
    viewModel.handleEvent(MediaPickerAction.MediaSourceRefresh(sourceKey))
  }

  /**
   * In multiselect mode the click only goes to the view model, with position defaulting to -1.
   * Otherwise a non-editor host is finished, or, if it is a DrawerActivity, given the item's asset
   * through useAsset. Then one event is posted: cmdBrandKitElementSelected carrying the asset when
   * the item has one, otherwise cmdMediaSelected carrying the item.
   */
  open fun select(item: Media, v: View?, position: Int = -1) {
    trackSelection(item)

    if (viewModel.isMultiselect()) {
      viewModel.handleEvent(MediaPickerAction.ClickPosition(sourceKey, position, item))
    } else {
      val isEditorFlow = isEditorFlow

      if (!isEditorFlow) {
        activity.let {
          if (it !is DrawerActivity) {
            it?.finish()
          } else {
            item.asset?.let { assetItem ->
              activity?.useAsset(assetItem)
            }
          }
        }
      }

      val event = item.asset?.let { assetItem ->
        BusEvent(
          "cmdBrandKitElementSelected",
          identifier.toString(),
          obj = assetItem,
          extra = brandKitContext,
          flow = flow,
          flag = addOwnElements
        )
      } ?: BusEvent(
        "cmdMediaSelected",
        identifier.toString(),
        obj = brandKitContext,
        item = item,
        flow = flow,
        flag = addOwnElements
      )

      // Outside editor flows the event is posted after 500 ms instead of immediately.
      event.postDelayed(if (isEditorFlow) 0L else 500L)
    }
  }

  fun trackSelection(item: Media) {
    Analytics.track("Selected media", mapOf(
        "provider" to (item.provider ?: (screen!! as Screen).name.substringAfterLast('_').capitalized),
        "model" to (item.model ?: "none"),
        "collection" to (item.collection ?: "none")
    ))
  }

  inner class ViewHolder(v: View) : BaseItemHolder(v) {
    private val image by bind<ImageView>(R.id.ivImage)
    private val lockedIcon by bindOptional<ImageView>(R.id.ivLocked)
    private val selectedText by bindOptional<TextView>(R.id.tvSelected)
    val lockedText by bindOptional<TextView>(R.id.tvLocked)

    init {
      // Set once when the holder is created, so a change of multiselect mode later does not show
      // or hide existing labels.
      selectedText?.visibility = if (viewModel.isMultiselect()) View.VISIBLE else View.GONE
    }

    override fun bind(position: Int, item: Media) {
      if (viewModel.isMultiselect()) {
        selectedText?.apply {
          // Gives the item's index in the selection, or null when it is not selected. The label is
          // 1-based, so index 0 shows "1".
          val mediaSelected = viewModel.state.value.selection.indexOfFirst { it.media == item }.takeIf { it > -1 }

          // Reset first because holders are reused for other items.
          isSelected = false
          text = ""

          mediaSelected?.let {
            isSelected = true
            text = (it + 1).toLocalizedString()
          }
        }
      }

      // Screen key plus position gives each cell its own transition name.
      image.transitionName = "${screenKey}_$position"

      if (isAutoSized) image.tag = item

      // Clears the previous item's image before the new one loads.
      image.setImageRes(0)

      // Priced items show their price instead of the lock icon. All others show the icon, which
      // only exists in the locked layout.
      item.priceCode?.let {
        lockedText?.text = item.formattedPrice
        lockedText?.visibility = View.VISIBLE
        lockedIcon?.visibility = View.GONE
      } ?: run {
        lockedText?.visibility = View.GONE
        lockedIcon?.visibility = View.VISIBLE
      }

      whenLaidOut(position) {
        val bestVersion = item.getBestThumbVersion(isTablet, true)
        // The fitted size is null when there is no best thumbnail version and the item's width or
        // height is not positive; the negated comparison also catches NaN. The height then wraps
        // content until the image loads.
        val aspectFitSize = if (bestVersion == null && (!(item.size.width > 0f) || !(item.size.height > 0f))) null
        else this@MediaPicker.fitToGrid(bestVersion?.size ?: item.size, margin = 4.dp)

        image.layoutParams.height = aspectFitSize?.height?.toInt() ?: ViewGroup.LayoutParams.WRAP_CONTENT
        this@MediaPicker.recyclerView.requestLayout()

        if (item.confirmedExtension == "svg") {
          // SVG files are parsed in the background and shown as a drawable
          doAsync(scope = recycler?.scope, context = backgroundDispatcher) {
            // A missing fileUrl becomes an empty path, and a parse failure leaves svg null.
            val svg = Sharp.loadFile(File(item.fileUrl ?: "")).sharpPictureOrNull()
            uiThread {
              // The holder may have been rebound to another position, or the fragment destroyed,
              // while parsing.
              if (recycler?.fragment?.isAlive == true && position == itemPosition) {
                recycler?.cancelImageLoad(image)
                SharpDrawable.prepareView(image)
                image.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                image.setImageDrawable(svg?.drawable)
              }
            }
          }
        } else {
          image.setLayerType(View.LAYER_TYPE_HARDWARE, null)

          // For online photos, a non-empty asset thumbnail comes first, then the best version's
          // URL, then thumbUrl. For example, a 1080×2340 px display has a smaller side of 1080,
          // which is over 720, so the thumbnail is taken from the "/mobile/" size folder.
          var url: String? = if (item.isOnlinePhoto) {
            val thumbUrl = item.asset?.defaultThumbUrl?.takeIf { it.isNotEmpty() }
            if (thumbUrl != null) {
              val point = displaySize()
              if (min(point.x, point.y) > 720) thumbUrl.withSizeFolder("/mobile/") else thumbUrl
            } else if (bestVersion != null) {
              bestVersion.url
            } else {
              item.thumbUrl
            }
          } else {
            // Local "file:" URLs are normalized through URL, and plain paths are turned into file
            // URLs through File.
            val fileUrl = item.fileUrl
            if (fileUrl != null && fileUrl.startsWith("file:")) URL(item.fileUrl).toString()
            else if (item.fileUrl != null) File(item.fileUrl!!).toURI().toURL().toString()
            else null
          }

          // Loads the thumbnail; a freshly created item's URL is pinged until it becomes available
          fun ViewHolder.loadImage(pingIfJustCreated: Boolean = true) {
            // With a best version and a fitted size, the image is resized to that size, cropped
            // from the top-start corner and given a matching placeholder. Otherwise it is fitted
            // to the recycler width with a 4 dp margin.
            this.loadImage(url, image, caller = this, modification = {
              if (bestVersion != null && aspectFitSize != null) {
                it.resizeTo(aspectFitSize.width, aspectFitSize.height)
                    .centerCrop(8388659) // top|start gravity
                    .withPlaceholder(placeholderDrawable(itemView.context, aspectFitSize))
              } else {
                it.fitToRecycler(this, margin = 4.dp)
              }
            }) { _, loaded ->
              if (loaded) {
                // The height is reset only if the holder still shows this position.
                if (position == itemPosition) {
                  image.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                  image.requestLayout()
                  if (isAutoSized) image.resumeTransition(recycler?.scope)
                }
                // Items without versions get their size from the loaded drawable, and the size is
                // copied into the brand kit asset. Later binds can then compute a fitted size.
                if (item.versions.isNullOrEmpty()) {
                  item.size.width = image.drawable.intrinsicWidth.toFloat()
                  item.size.height = image.drawable.intrinsicHeight.toFloat()
                  if (item.asset != null) {
                    val assetSize = (item.asset as? BrandKitImage)?.size ?: (item.asset as? BrandKitLogoOrIcon)?.size
                    assetSize?.width = item.size.width
                    assetSize?.height = item.size.height
                  }
                }
              } else if (pingIfJustCreated && url != null && item.justCreated && position == itemPosition) {
                // Passes 5 when an upload is pending and 45 otherwise. Pinging continues while the
                // fragment is alive and the holder still shows this position.
                pingUntilAvailable(url!!, this, if (item.asset?.pendingUpload != null) 5 else 45, {
                  recycler?.fragment?.isAlive == true && position == itemPosition
                }) { available ->
                  item.justCreated = false
                  item.asset?.justCreated = false
                  // An unavailable pending upload falls back to the best version's URL or the item
                  // URL, and only that case reloads after a failed ping.
                  if (!available && item.asset?.pendingUpload != null) url = bestVersion?.url ?: item.url
                  if (position == itemPosition) {
                    if (!available) {
                      if (item.asset?.pendingUpload != null) loadImage(false)
                    } else {
                      // Reloading with false stops a second failure from starting another ping.
                      loadImage(false)
                    }
                  }
                }
              } else if (pingIfJustCreated && item.asset?.pendingUpload != null && position == itemPosition) {
                // A pending upload that is not just created retries once with the fallback URL.
                url = bestVersion?.url ?: item.url
                loadImage(false)
              } else if (position == itemPosition) {
                // A failed load clears the item tag set for auto-sized pickers.
                image.tag = null
              }
            }
          }

          // The first load may ping; the retries inside the callback pass false.
          loadImage()
        }
      }
    }
  }

  inner class AiHeaderViewHolder(v: View) : StaticHolder(v) {
    /**
     * Lazy without synchronization; it is read from init and bind.
     */
    private val tryAiButton by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<MaterialButton>(R.id.bTryNow) }
    private val isLogo = flow == MediaPickingFlow.LIBRARY_ICON || flow.name.endsWith("_LOGO", true)

    init {
      tryAiButton.setOnClickListener {
        // The first match wins: editor, then onboarding workspace, then the images screen, then
        // the argReason argument, and finally "image picker".
        val from = when {
          isEditorFlow -> "editor"
          onboardingWorkspace.isNotEmpty() -> "SMB"
          parentScreen?.screen == Screen.IMAGES -> "images"
          else -> arguments?.getString("argReason").takeIfNotEmpty() ?: "image picker"
        }

        // On the images screen the header only posts a logo or image event. Elsewhere it tracks
        // the click and posts cmdAiImageRequested, carrying the activity's hashCode (0 without an
        // activity) and whether it is a logo.
        if (parentScreen?.screen == Screen.IMAGES) {
          BusEvent(if (isLogo) "cmdTryAiLogo" else "cmdTryAiImage", from).post()
        } else {
          Analytics.track("Try AI ${if (isLogo) "logo" else "image"}", mapOf("from" to from))
          BusEvent(
              "cmdAiImageRequested",
              from,
              activity?.hashCode() ?: 0,
              flow = flow,
              flag = isLogo
          ).post()
        }
      }

      // The layout's title stays as it is unless AI branding is on; then it names the app.
      if (aiBrandingEnabled) {
        itemView.findViewById<TextView>(R.id.tvTitle).text = formatString(
            if (flow == MediaPickingFlow.LIBRARY_ICON || flow.name.endsWith("_LOGO", true))
              R.string.generate_logo_with_s_ai
            else
              R.string.generate_image_with_s_ai,
            SupportContact.appName()
        )
      }
    }

    override fun bind(position: Int) {
      if (useCustomAiButton) {
        tryAiButton.run {
          val icon = if (showAiIcon) {
            iconTint = ColorStateList.valueOf(primaryColor)
            R.drawable.editor_ai_write
          } else {
            0
          }
          setIconResource(icon)
          // Strips one leading "¡" and one trailing ASCII or full-width "!". For example,
          // "¡Pruébalo!" becomes "Pruébalo".
          text = text.toString().removePrefix("¡").removeSuffix("!").removeSuffix("！")
        }
      }
    }
  }
}
