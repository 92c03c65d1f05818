/*
 * Runs the editor's pull-out panel for page animations and durations. One part is a horizontal
 * list of animation names read from push data; the other is a duration panel whose page and in/out
 * fields are bound to sliders. Edits change the Project's pages, cache the project, and go out as
 * events, mostly cmdUpdatePageProperties built by updatePageProperties. Editor events reaching
 * onEventMainThread bring in new selections, projects and the current page, and the list, sliders
 * and checkboxes are rebuilt from them. After each visible change, scheduleLayoutCheck reports the
 * panel's laid-out height.
 */
package com.dorderio.app.fragments.editor

import android.content.res.ColorStateList
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.SeekBar
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.ExceptionReportUtils
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementActionType
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.model.cacheProject as saveProject
import com.dorderio.app.model.toDurationString
import com.dorderio.app.model.toTimeString
import com.dorderio.app.sendCommand
import com.dorderio.app.utilities.editor.MsPlacesAccuracy
import com.dorderio.app.utilities.editor.bindTimePicker
import com.dorderio.app.utilities.isPro
import com.dorderio.app.utilities.jsonObject
import com.dorderio.app.utilities.proPlanKey
import com.dorderio.app.utilities.readProject
import com.dorderio.app.utilities.test.animations
import com.dorderio.app.utilities.unlockProFeature
import com.dorderio.app.utilities.userPrefs
import com.dorderio.businesscards.R
import com.dorderio.core.base.accentColor
import com.dorderio.core.base.baseGson
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.formatResString
import com.dorderio.core.base.gson
import com.dorderio.core.base.hideKeyboard
import com.dorderio.core.base.inactiveColor
import com.dorderio.core.base.outlineColor
import com.dorderio.core.base.primaryColor
import com.dorderio.core.base.readInt
import com.dorderio.core.base.resString
import com.dorderio.core.base.resolveColor
import com.dorderio.core.base.runOnMainThread
import com.dorderio.core.base.toResourceId
import com.dorderio.core.base.unwrapContext
import com.dorderio.core.base.writeInt
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.util.args
import com.dorderio.core.util.bind
import com.dorderio.core.util.clearError
import com.dorderio.core.util.compositeView
import com.dorderio.core.util.isCreated
import com.dorderio.core.util.logException
import com.dorderio.core.util.logMessage
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.setBackgroundTint
import com.dorderio.core.util.setPaddingHorizontal
import com.dorderio.core.util.showError
import com.dorderio.core.util.toJsonString
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

class PullOutAnimations : RecyclerScreenFragment<String?>() {

  /**
   * Zero-based index into project.pages. It comes from the one-based argEditorCurrentPage argument
   * and is reset to 0 by updatePageCountButton when it falls past the last page.
   */
  private var currentPageIndex: Int = 0
  private var restrictions = jsonObject()
  /**
   * Set only by cmdEditorElementsSelected. It is null when nothing is selected or when the only
   * selected element is the background.
   */
  private var selectedElements: List<EditorElement>? = null
  /**
   * Watchers returned by bindTimePicker are kept so they can be detached before the field is
   * rebound or its text is set from code.
   */
  private var pageDurationWatcher: TextWatcher? = null
  private var inOutDurationWatcher: TextWatcher? = null
  private val applyToAllCheckBox by compositeView<CompoundButton>(R.id.cbApplyToAll)
  private val animateTogetherCheckBox by compositeView<CompoundButton>(R.id.cbAnimateElementsTogether)
  private val pageDurationField by compositeView<EditText>(R.id.etPageDuration)
  private val inOutDurationField by compositeView<EditText>(R.id.etInOutDuration)
  private val pageDurationSlider by compositeView<SeekBar>(R.id.sbPageDuration)
  private val inOutDurationSlider by compositeView<SeekBar>(R.id.sbInOutDuration)
  private val animationsButton by bind<MaterialButton>(R.id.bAnimations)
  private val durationButton by bind<MaterialButton>(R.id.bDuration)
  private val pagesButton by compositeView<MaterialButton>(R.id.bPages)
  private val durationContainer by compositeView<ViewGroup>(R.id.clDuration)
  private val contentLayout by compositeView<ViewGroup>(R.id.llContent)
  private val pageDurationLayout by compositeView<TextInputLayout>(R.id.tilPageDuration)
  private val inOutDurationLayout by compositeView<TextInputLayout>(R.id.tilInOutDuration)
  /**
   * Held weakly so the tooltip can be dismissed in onDestroyView or once elements become
   * animatable. It is cleared when the snackbar is dismissed.
   */
  private var tooltipSnackbar: WeakReference<Snackbar>? = null

  lateinit var project: Project
  override val screen = Screen.PULL_OUT_ANIMATIONS

  /**
   * Last height sent with cmdSetPullOutPickerHeight. Because it starts at 0, the first non-zero
   * layout is always reported.
   */
  private var pickerHeight = 0

  companion object {
    /**
     * Read from push data on every access, so a later config change takes effect. Either default
     * falls back to 1 000 ms / 3 000 ms when the "animation" object or its key is missing.
     */
    val defaultInOutDuration: Long get() = Dorderio.pushData?.optJSONObject("animation")?.optLong("default_in_out_duration_ms", 1_000L) ?: 1_000L
    val defaultPageDuration: Long get() = Dorderio.pushData?.optJSONObject("animation")?.optLong("default_page_duration_ms", 3_000L) ?: 3_000L
  }

  override fun getLayoutId() = R.layout.fragment_pull_out_animations

  override fun refreshFromNetwork() { }

  override fun onCreateView(savedInstanceState: Bundle?) {
    "cmdRequestSelectedElements".sendCommand()

    super.onCreateView(savedInstanceState)

    animations.animationList.set(recyclerView)
    animations.checkBox.applyToAll.set(applyToAllCheckBox)
    animations.checkBox.animateElementsTogether.set(animateTogetherCheckBox)
    animations.textField.pageDuration.set(pageDurationField)
    animations.textField.inOutDuration.set(inOutDurationField)
    animations.slider.pageDuration.set(pageDurationSlider)
    animations.slider.inOutDuration.set(inOutDurationSlider)
    animations.button.animations.set(animationsButton)
    animations.button.duration.set(durationButton)
    animations.button.pages.set(pagesButton)

    recyclerView.setPaddingHorizontal(dpToPx(8))

    updatePageCountButton()

    scheduleLayoutCheck()

    // One checkbox serves both panels. Whether the animation list is visible decides which project
    // flag it toggles. Setting isChecked from code also fires this listener, so the comparison
    // with the project value stops a repeated save and JS call when nothing changed.
    applyToAllCheckBox?.setOnCheckedChangeListener { _, checked ->
      if (!isCreated)
        return@setOnCheckedChangeListener

      if (recyclerView.isVisible) {
        if (checked != project.applyAnimationAllPages) {
          project.applyAnimationAllPages = checked
          activity.saveProject(project, true)
          Event("cmdEditorRunJs", "AppBridge.animation.call('applyAnimationAllPages', '', {\"applyAnimationAllPages\":$checked})").send()
        }
      } else {
        if (checked != project.applyDurationAllPages) {
          project.applyDurationAllPages = checked
          activity.saveProject(project, true)
          Event("cmdEditorRunJs", "AppBridge.animation.call('applyDurationAllPages', '', {\"applyDurationAllPages\":$checked})").send()
        }
      }
    }

    // When the page is null, the comparison with null is true and the assignment is skipped, yet
    // updatePageProperties is still called.
    animateTogetherCheckBox?.setOnCheckedChangeListener { _, checked ->
      if (!isCreated)
        return@setOnCheckedChangeListener

      if (checked != getCurrentPage()?.animateElementsTogether)
        getCurrentPage()?.animateElementsTogether = checked
      else
        return@setOnCheckedChangeListener

      // changedPageAnimation makes updatePageProperties send both the page animation and
      // animateElementsTogether.
      updatePageProperties(changedPageAnimation = true)
    }

    animationsButton.setOnClickListener { showPageAnimations() }
    durationButton.setOnClickListener { showDurationPanel() }
    pagesButton?.setOnClickListener { showPageOrder() }

    setupSliders()

    // The in/out watcher is bound once here. The page duration picker is bound in setupSliders,
    // which is rerun whenever the slider range must change.
    inOutDurationWatcher = inOutDurationSlider?.bindTimePicker(inOutDurationField, 1_000L, 30_000L, getInOutDuration() ?: defaultInOutDuration, 0L, 86_399_999L, MsPlacesAccuracy.MS_500,
      onFocusChange = ::applyInOutDurationFocus,
      listener = ::onInOutDurationChanged)

    // Pro users only get the duration fields locked when the animation config asks for it
    if (com.dorderio.app.utilities.isPro) {
      val animationConfig = Dorderio.pushData?.optJSONObject("animation")
      if (animationConfig == null || !animationConfig.optBoolean(proPlanKey))
        return
    }

    // END_ICON_CUSTOM serves as the lock marker. The two focus handlers check for it and send the
    // user to unlockProFeature instead of editing, and cmdNotifyProUnlocked switches it back to
    // END_ICON_NONE.
    pageDurationLayout?.endIconMode = TextInputLayout.END_ICON_CUSTOM
    inOutDurationLayout?.endIconMode = TextInputLayout.END_ICON_CUSTOM
    pageDurationField?.isLongClickable = false
    inOutDurationField?.isLongClickable = false
  }

  override fun setItems(items: Collection<String?>?) {
    super.setItems(items)
    // A new item list can change the row's height, so the layout is checked again.
    scheduleLayoutCheck()
  }

  override fun getItemsOrNull(): List<String?> {
    // Missing push data or a missing "animations" array gives an empty list.
    val json = Dorderio.pushData?.optJSONObject("animation")?.optJSONArray("animations")?.toString()
      ?: return emptyList()
    val type = object : TypeToken<List<String>>() {}.type

    val animations: MutableList<String?>? = try {
      gson.fromJson<MutableList<String?>>(json, type)
    } catch (e: CancellationException) {
      // Cancellation is rethrown rather than logged, so it still propagates to the caller.
      throw e
    } catch (e: Throwable) {
      // Only a syntax error whose message mentions "duplicate key" is retried. The JSON is read by
      // gson into a generic value, written back out with toJsonString, and decoded with baseGson.
      // Any other failure is logged and yields null, which becomes an empty list.
      if (e is JsonSyntaxException && e.message?.contains("duplicate key") == true) {
        ExceptionReportUtils.reportException("Duplicate JSON key, falling back to remove duplicates and retry", e)

        try {
          gson.fromJson(json, object : TypeToken<Any>() {})?.let {
            baseGson.fromJson<MutableList<String?>>(toJsonString(it), type)
          }
        } catch (e2: CancellationException) {
          throw e2
        } catch (e2: Throwable) {
          logException(Exception("$type cannot be deserialized from $json", e2))
          null
        }
      } else {
        logException(Exception("$type cannot be deserialized from $json", e))
        null
      }
    }

    // A leading null item stands for using the page's animation on the selected elements
    return animations?.apply {
      // The leading null depends on the selection at load time. That is why
      // cmdEditorElementsSelected calls refreshItems when animatable elements appear or disappear.
      if (!animatableElements.isNullOrEmpty())
        add(0, null)
    } ?: emptyList()
  }

  override fun createViewHolder(v: View, viewType: Int) = ViewHolder(v)

  override fun getLayoutResId(viewType: Int) = R.layout.item_animation

  override fun updateLayoutManager() {
    super.updateLayoutManager()
    (layoutManager as LinearLayoutManager).orientation = LinearLayoutManager.HORIZONTAL
  }

  override fun canRefresh() = false

  override fun isFixedSize() = true

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val bundle = args

    // Saved state is tried first, then the fragment arguments, then a new empty Project.
    project = savedInstanceState?.let { readProject(it) } ?: readProject(bundle) ?: Project()
    // Converts the one-based page number to an index. A missing argument gives 1, so index 0; a
    // value of 3 gives index 2.
    currentPageIndex = bundle.getInt("argEditorCurrentPage", 1).minus(1)

    // A key present with a null string value would throw on the non-null assertion.
    with(savedInstanceState ?: bundle) {
      if (containsKey("argRestrictions"))
        restrictions = JSONObject(getString("argRestrictions")!!)
    }
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    // Stored under the same key onCreate reads restrictions from. The project is also kept current
    // in arguments on updates.
    outState.putString("argRestrictions", restrictions.toString())
    outState.putString("argProject", project.toJson())
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    scheduleLayoutCheck()
  }

  override fun onDestroyView() {
    tooltipSnackbar?.get()?.dismiss()
    super.onDestroyView()
  }

  @Suppress("UNCHECKED_CAST")
  fun onEventMainThread(event: Event) {
    when (event.key) {
      "cmdEditorElementsSelected" -> {
        // "Visible" here means the leading "use page's animation" item is in the list.
        val visibleBeforeUpdate = !animatableElements.isNullOrEmpty()

        // The unchecked cast requires event.data to be a List<EditorElement>. An empty list, or a
        // selection holding only one background element, becomes null. For example, selecting the
        // background alone leaves no animatable elements.
        selectedElements = (event.data as List<EditorElement>).let { elements ->
          if (elements.isNotEmpty())
            elements
          else
            null
        }?.takeIf { elements ->
          elements.singleOrNull()?.type != ElementType.background
        }

        val visibleAfterUpdate = !animatableElements.isNullOrEmpty()

        if (isCreated) {
          applyToAllCheckBox?.let { checkBox ->
            checkBox.isChecked = if (recyclerView.isVisible) {
              applyToAllCheckBox?.setText(R.string.apply_same_animation_to_all_pages)
              project.applyAnimationAllPages
            } else {
              applyToAllCheckBox?.setText(R.string.apply_same_duration__to_all_pages)
              project.applyDurationAllPages
            }
          }
        }

        // Without the flag, the list is refreshed only when the leading null item must be added or
        // removed, since that changes the item count. Otherwise rows are just rebound to show the
        // new selection highlight.
        if (event.flag != true) {
          if (visibleAfterUpdate != visibleBeforeUpdate)
            refreshItems()
          else
            notifyDataSetChanged()

          if (visibleAfterUpdate)
            tooltipSnackbar?.get()?.dismiss()
          return
        }

        // With the flag set and nothing animatable, a hint is shown while it has been dismissed
        // fewer than 3 times. The count captured in n is written back as n + 1 on dismissal: seen
        // 2 times shows it once more and stores 3, after which it no longer appears.
        if (!visibleAfterUpdate) {
          val n = readInt(userPrefs, "prefsKeyTimesSeenElementAnimationTooltip")

          if (n < 3) {
            showSnackbar(
              R.string.select_one_or_more_elements_to_animate_them,
              Snackbar.LENGTH_INDEFINITE,
              resolveColor(this, R.color.gray_themed),
              android.R.string.ok
            )?.let { snackbar ->
              tooltipSnackbar = WeakReference(snackbar)
              snackbar.addCallback(object : Snackbar.Callback() {
                override fun onDismissed(transientBottomBar: Snackbar?, dismissEvent: Int) {
                  tooltipSnackbar = null

                  writeInt(userPrefs, "prefsKeyTimesSeenElementAnimationTooltip", n + 1)
                  transientBottomBar?.removeCallback(this)
                }
              })
            }
          }
        }
      }
      "cmdUpdateProjectInPageOrder", "cmdUpdateCurrentPage" -> if (event.project == project) {
        // Values are captured from the old project so they can be compared with the same fields
        // after the swap below.
        val designIdBeforeUpdate = getCurrentPage()?.pageId
        val pageDurationBeforeUpdate = getPageDuration()
        val videoDurationBeforeUpdate = getCurrentPage()?.videoDuration
        val inOutDurationBeforeUpdate = getInOutDuration()

        project = event.project!!

        // Keeps the arguments in step so a recreated fragment reads the latest project.
        arguments?.putString("argProject", project.toJson())

        if (event.key == "cmdUpdateCurrentPage") {
          val pageNumber = event.number
          // event.number is one-based, like argEditorCurrentPage.
          currentPageIndex = pageNumber - 1
          arguments?.putInt("argEditorCurrentPage", pageNumber)
        }

        // This also clamps currentPageIndex if the new project has fewer pages.
        updatePageCountButton()

        // Sliders and fields are rebuilt when the same design's durations change, and always when
        // the current page moves to another design.
        val samePage = designIdBeforeUpdate == getCurrentPage()?.pageId
        run {
          if (!samePage || pageDurationBeforeUpdate != getPageDuration())
            setupSliders()
          else if (videoDurationBeforeUpdate != getCurrentPage()?.videoDuration)
            setupSliders()

          val inOutDuration = getInOutDuration()

          if (!samePage || inOutDurationBeforeUpdate != inOutDuration) {
            // The watcher is detached while the text is written from code, so the write doesn't
            // flow back through the picker's listener.
            inOutDurationWatcher?.let { inOutDurationField?.removeTextChangedListener(it) }
            inOutDurationField?.setText((inOutDuration ?: defaultInOutDuration).toDurationString(places = MsPlacesAccuracy.MS_500.places))
            inOutDurationWatcher?.let { inOutDurationField?.addTextChangedListener(it) }
          }
        }

        if (event.key == "cmdUpdateCurrentPage")
          // Row highlights and the null item's title depend on the current page's animation.
          notifyDataSetChanged()
      }
      "cmdNotifyProUnlocked" -> {
        // Undoes the lock applied in onCreateView, so the focus handlers no longer redirect to the
        // upgrade flow.
        pageDurationLayout?.endIconMode = TextInputLayout.END_ICON_NONE
        inOutDurationLayout?.endIconMode = TextInputLayout.END_ICON_NONE
        pageDurationField?.isLongClickable = true
        inOutDurationField?.isLongClickable = true
      }
    }
  }

  private fun updatePageCountButton() {
    val pages = project.pages.size
    if (currentPageIndex >= pages)
      currentPageIndex = 0

    animateTogetherCheckBox?.isChecked = getCurrentPage()?.animateElementsTogether == true

    // Picks the icon from the page count. Zero pages uses the "none" icon, more than 9 uses "9
    // plus", and 4 pages resolves to ic_filter_4_24dp by name.
    pagesButton?.setIconResource(
      if (pages < 1) {
        R.drawable.ic_filter_none_24dp
      } else if (pages > 9) {
        R.drawable.ic_filter_9_plus_24dp
      } else {
        "ic_filter_${pages}_24dp".toResourceId("drawable")
      }
    )
  }

  private fun showPageOrder() {
    "cmdShowPageOrder".sendCommand()
  }

  private fun showPageAnimations() {
    // Returns early when the list is already showing.
    if (!isCreated || recyclerView.isVisible)
      return

    pageDurationField?.clearFocus()
    inOutDurationField?.clearFocus()

    val bg = accentColor(animationsButton.context)
    val fg = inactiveColor(durationButton.context)
    animationsButton.setBackgroundTint(bg)
    animationsButton.setIconTint(ColorStateList.valueOf(bg))
    durationButton.setBackgroundTint(fg)
    durationButton.setIconTint(ColorStateList.valueOf(fg))

    durationContainer?.isVisible = false
    pageDurationSlider?.isVisible = false
    inOutDurationSlider?.isVisible = false
    // The list must be visible before isChecked is set below, because the checkbox listener
    // chooses its flag by this visibility.
    recyclerView.isVisible = true

    applyToAllCheckBox?.setText(R.string.apply_same_animation_to_all_pages)
    applyToAllCheckBox?.isChecked = project.applyAnimationAllPages

    scheduleLayoutCheck()
  }

  private fun showDurationPanel() {
    val container = durationContainer
    // Returns early when the panel is missing or already showing. This method doesn't re-show the
    // sliders that showPageAnimations hid; the focus handlers show one.
    if (container == null || container.isVisible)
      return

    val bg = accentColor(durationButton.context)
    val fg = inactiveColor(animationsButton.context)
    animationsButton.setBackgroundTint(fg)
    animationsButton.setIconTint(ColorStateList.valueOf(fg))
    durationButton.setBackgroundTint(bg)
    durationButton.setIconTint(ColorStateList.valueOf(bg))

    // The list is hidden before the checkbox is updated, so its listener treats the change as the
    // duration flag.
    recyclerView.isVisible = false
    durationContainer?.isVisible = true

    applyToAllCheckBox?.setText(R.string.apply_same_duration__to_all_pages)
    applyToAllCheckBox?.isChecked = project.applyDurationAllPages

    scheduleLayoutCheck()
  }

  /**
   * Shows the in/out duration slider instead of the page duration slider when the in/out duration field gains focus,
   * or offers the pro upgrade instead while the field is locked, and colors the field outline by focus.
   *
   * @param hasFocus whether the in/out duration field has focus
   */
  private fun applyInOutDurationFocus(hasFocus: Boolean) {
    // A locked field gives up focus and hides the keyboard right away, so it can't be edited
    // before the upgrade flow opens.
    if (hasFocus && inOutDurationLayout?.endIconMode == TextInputLayout.END_ICON_CUSTOM) {
      inOutDurationField?.apply {
        clearFocus()
        hideKeyboard()
      }

      activity.unlockProFeature("Change in out duration", fromEditor = true)

      return
    }

    // Only one slider is shown at a time. Switching changes the panel height, so the layout is
    // rechecked.
    if (hasFocus && inOutDurationSlider?.isVisible == false) {
      pageDurationSlider?.isVisible = false
      inOutDurationSlider?.isVisible = true
      scheduleLayoutCheck()
    }

    inOutDurationLayout?.apply {
      val id = if (hasFocus)
        R.color.selected_stroke_color
      else
        R.color.mtrl_outlined_stroke_color

      // When the color resource can't be resolved, a single color is used instead: the primary
      // color when focused, the outline color otherwise.
      setBoxStrokeColorStateList(ResourcesCompat.getColorStateList(
        resources,
        id,
        unwrapContext(context)?.theme
      ) ?: ColorStateList.valueOf(if (hasFocus) primaryColor(this) else outlineColor(context)))
    }
  }

  /**
   * Mirrors applyInOutDurationFocus for the page duration field and its slider.
   */
  private fun applyPageDurationFocus(hasFocus: Boolean) {
    if (hasFocus && pageDurationLayout?.endIconMode == TextInputLayout.END_ICON_CUSTOM) {
      pageDurationField?.apply {
        clearFocus()
        hideKeyboard()
      }

      activity.unlockProFeature("Change page duration", fromEditor = true)

      return
    }

    if (hasFocus && pageDurationSlider?.isVisible == false) {
      inOutDurationSlider?.isVisible = false
      pageDurationSlider?.isVisible = true
      scheduleLayoutCheck()
    }

    pageDurationLayout?.apply {
      val id = if (hasFocus)
        R.color.selected_stroke_color
      else
        R.color.mtrl_outlined_stroke_color

      setBoxStrokeColorStateList(ResourcesCompat.getColorStateList(
        resources,
        id,
        unwrapContext(context)?.theme
      ) ?: ColorStateList.valueOf(if (hasFocus) primaryColor(this) else outlineColor(context)))
    }
  }

  fun setInOutDuration(value: Long?) {
    val oldInOutDuration = getInOutDuration()

    // With applyDurationAllPages set, every page gets the value. The old value is still read only
    // from the current page.
    if (project.applyDurationAllPages) {
      project.pages.forEach { page ->
        page.inOutDuration = value
      }
    } else {
      getCurrentPage()?.inOutDuration = value
    }

    // When the value matches the current page's old one, updatePageProperties receives no change
    // flags and only replays the timeline.
    updatePageProperties(changedDuration = value != oldInOutDuration)
  }

  fun setPageDuration(value: Long?) {
    val oldPageDuration = getPageDuration()

    if (project.applyDurationAllPages) {
      project.pages.forEach { page ->
        page.pageDuration = value
      }
    } else {
      getCurrentPage()?.pageDuration = value
    }

    updatePageProperties(changedDuration = value != oldPageDuration)
  }

  private fun onInOutDurationChanged(millis: Long, fromUser: Boolean) {
    // Programmatic changes to the picker are ignored, so only user edits are stored.
    if (fromUser)
      setInOutDuration(millis)
  }

  fun updatePageProperties(
    changedPageAnimation: Boolean = false,
    changedElementAnimation: Boolean = false,
    changedDuration: Boolean = false,
  ) {
    // With no change flag set, nothing is saved and the editor is only asked to play the timeline.
    if (!changedPageAnimation && !changedElementAnimation && !changedDuration) {
      Event("cmdEditorRunJs", "AppBridge.animation.call('timeline', 'play')").send()
      return
    }

    activity.saveProject(project, true)

    val pageDuration = getPageDuration() ?: defaultPageDuration
    var inOutDuration = getInOutDuration() ?: defaultInOutDuration
    // The first item means "no animation". While the list starts with the inserted null, that is
    // the item at index 1.
    val firstAnimation = items.firstOrNull() ?: items.getOrNull(1)
    // A page whose in/out duration is 0 is treated as having no animation. For example,
    // inOutDuration 0 gives firstAnimation even when the page has its own animation.
    val animation = (if (inOutDuration > 0L) getCurrentPage()?.animation else null) ?: firstAnimation

    val json = jsonObject()

    if (changedPageAnimation) {
      json.put("animation", animation)
      getCurrentPage()?.let {
        json.put("animateElementsTogether", it.animateElementsTogether)
      }
    }
    if (changedDuration) {
      json.put("duration", pageDuration)
      // No in/out time when neither the page nor any of its elements has an animation
      if (animation == firstAnimation
        && getCurrentPage()?.elementAnimations?.values.let { it == null || it.all { elementAnimation -> elementAnimation == firstAnimation } })
        inOutDuration = 0L
      json.put("inOutDuration", inOutDuration)
    }

    // A change counts as covering all pages only when its own "apply to all" flag is set. Element
    // animation changes are never sent this way.
    val allPages = (changedPageAnimation && project.applyAnimationAllPages) || (changedDuration && project.applyDurationAllPages)
    val j = JSONObject()
      .put("properties", json)
      .put("previewAnimationOnCurrentPage", true)

    val data = if (allPages) {
      j.toString()
    } else {
      // Without a current page, nothing is sent at all.
      val page = getCurrentPage() ?: return
      j.put("designId", page.pageId)

      if (changedElementAnimation) {
        // json is already nested inside j, and org.json keeps the reference, so entries added here
        // still appear in j.toString().
        json.put("elementAnimations", JSONObject().apply {
          page.elementAnimations?.forEach { (id, elementAnimation) ->
            put(id, elementAnimation)
          }
        })

        if (page.groupAnimations != null) {
          // Each group is sent as an object that maps its animation name to an array of element
          // ids.
          json.put("groupAnimations", JSONArray().apply {
            page.groupAnimations?.forEach { group ->
              put(JSONObject().apply {
                group.forEach { (groupAnimation, ids) ->
                  put(groupAnimation, JSONArray().apply {
                    ids.forEach { put(it) }
                  })
                }
              })
            }
          })
        }
      }

      j.toString()
    }

    // The flag tells receivers whether the properties apply to every page or only to designId.
    Event("cmdUpdatePageProperties", data, flag = allPages).send()
  }

  fun scheduleLayoutCheck() {
    // Posted to the main thread so it can be called from callbacks on other threads.
    runOnMainThread { requestPickerHeightReport() }
  }

  private fun requestPickerHeightReport() {
    contentLayout?.let { layout ->
      layout.onLaidOut(this) {
        if (height != pickerHeight) {
          pickerHeight = height
          Event("cmdSetPullOutPickerHeight", height).send()
        }
      }
    }
  }

  /**
   * Returns null when the index is outside the page list, and callers treat that as "no page".
   */
  private fun getCurrentPage() = project.pages.getOrNull(currentPageIndex)
  private fun getInOutDuration() = getCurrentPage()?.inOutDuration
  private fun getPageDuration() = getCurrentPage()?.pageDuration

  fun setupSliders() {
    // The slider's upper bound is the larger of 30 000 ms and 15 000 ms plus the video length. A
    // 20 000 ms video gives 35 000 ms; a 10 000 ms video gives 30 000 ms.
    val videoDuration = getCurrentPage()?.videoDuration ?: 0L
    val pageDuration = getPageDuration() ?: defaultPageDuration
    // The previous watcher is removed before rebinding so the field doesn't keep two watchers.
    pageDurationWatcher?.let { watcher -> pageDurationField?.removeTextChangedListener(watcher) }
    pageDurationWatcher = pageDurationSlider?.bindTimePicker(pageDurationField, 1_000L, maxOf(30_000L, 15_000L + videoDuration), pageDuration, 0L, 86_399_999L, MsPlacesAccuracy.MS_500,
      onFocusChange = ::applyPageDurationFocus,
      listener = { millis, fromUser ->
        if (fromUser) {
          updateVideoCutWarning(videoDuration, millis)
          setPageDuration(millis)
        }
      })
    // Shows or clears the cut warning for the stored duration each time the sliders are rebound.
    updateVideoCutWarning(videoDuration, pageDuration)
  }

  private fun updateVideoCutWarning(videoDuration: Long, pageDuration: Long) {
    // Warns when the page is shorter than its video. The length is shown as a duration string
    // under 1 s, as whole seconds under 60 s (45 500 ms shows 45 plus the short seconds unit), and
    // as a time string otherwise.
    val changed = if (pageDuration < videoDuration) {
      pageDurationField?.showError(formatResString(R.string.your_s_video_will_be_cut,
        if (videoDuration < 1_000L) videoDuration.toDurationString()
        else if (videoDuration < 60_000L) "${videoDuration / 1_000L}${resString(R.string.seconds_short)}"
        else videoDuration.toTimeString()))
    } else {
      pageDurationField?.clearError()
    }

    // showError and clearError may return null, so only an explicit true triggers a relayout for
    // the changed error text.
    if (changed == true)
      scheduleLayoutCheck()
  }

  /**
   * Recomputed on every access from the current selection: only elements that offer an Animate
   * action.
   */
  private val animatableElements: List<EditorElement>?
    get() = selectedElements?.filter { element ->
      element.applicableActions.any { action -> action.type == ElementActionType.Animate }
    }

  private fun getCommonAnimation() =
    if (!animatableElements.isNullOrEmpty())
      /**
       * Returns the one animation all animatable elements share. A mixed set such as fade and
       * slide gives null. With nothing animatable, the page's animation is used.
       */
      animatableElements?.mapTo(mutableSetOf()) { it.animation }?.singleOrNull()
    else
      getCurrentPage()?.animation

  private fun applyAnimation(animation: String?) {
    val oldAnimation = getCommonAnimation()

    if (!animatableElements.isNullOrEmpty()) {
      getCurrentPage()?.apply {
        // A new map is used only when the page has none; otherwise the page's own map is edited in
        // place.
        val animationsById = elementAnimations ?: mutableMapOf()

        animatableElements?.forEach { element ->
          element.animation = animation

          if (animation != null)
            animationsById[element.id] = animation
          else
            animationsById.remove(element.id)

          // Setting an animation on an element clears any animation on its sub-elements.
          element.subElements?.forEach { subElement ->
            subElement.animation = null
            animationsById.remove(subElement.id)
          }

          // Take the element out of any group animation and drop groups left empty
          groupAnimations?.iterator()?.let { groups ->
            while (groups.hasNext()) {
              // Only the first id list of each group is searched. The group is dropped once that
              // list is empty.
              groups.next().values.firstOrNull()?.run {
                remove(element.id)
                element.subElements?.forEach { subElement ->
                  remove(subElement.id)
                }
                if (isEmpty())
                  groups.remove()
              }
            }
          }
        }

        // Assigns the new map only when the page had none, since an existing map was already
        // changed in place.
        if (elementAnimations == null)
          elementAnimations = animationsById
      }
    } else
      if (project.applyAnimationAllPages)
        // With no animatable selection, the animation goes to every page or only the current page,
        // following applyAnimationAllPages.
        project.pages.forEach { it.animation = animation }
      else
        getCurrentPage()?.animation = animation

    // The comparison uses the common animation from before the change, so a mixed selection (null)
    // set to one animation counts as a change.
    val changedPageAnimation = animatableElements.isNullOrEmpty() && animation != oldAnimation
    val changedElementAnimation = !animatableElements.isNullOrEmpty() && animation != oldAnimation
    updatePageProperties(changedPageAnimation, changedElementAnimation)
  }

  inner class ViewHolder(v: View) : RecyclerScreenFragment<String?>.BaseItemHolder(v) {
    val button: MaterialButton by bind(R.id.bAnimation)
    /**
     * Width captured from the inflated layout. Rebinding an ordinary item restores it after a null
     * item widened the button.
     */
    val defaultWidth = button.layoutParams.width

    init {
      onItemClick(button) { animationItemIndex ->
        val animation = items[animationItemIndex]
        // Position 0 is only the "use the page's animation" item when getItemsOrNull inserted a
        // leading null, which it does only while animatable elements are selected; choosing it
        // clears the element animations.
        val notApplicable = animationItemIndex == 0
        val newAnimation = if (notApplicable) null else animation
        // When there is no common or page animation, the first item, meaning "no animation",
        // counts as the old choice.
        val oldAnimation = getCommonAnimation() ?: items.firstOrNull()

        val oldAnimations = animatableElements?.mapTo(mutableSetOf()) {
          it.animation
        } ?: setOf(oldAnimation)

        applyAnimation(newAnimation)

        // A mixed selection highlighted several rows, so each of those old animations is rebound.
        if (oldAnimations.size > 1) {
          oldAnimations.forEach { previous ->
            notifyItemChanged(previous)
          }
        } else if (newAnimation != oldAnimation) {
          notifyItemChanged(oldAnimation)
        }

        // The clicked row is rebound by its item value, which for the leading null item is null.
        if (newAnimation != oldAnimation)
          notifyItemChanged(animation)
      }
    }

    override fun bind(position: Int, item: String?) {
      // With elements selected, every animation they use is highlighted. Otherwise the page's
      // animation is highlighted, or row 0 when the page has none.
      val selectedAnimations = animatableElements?.mapTo(mutableSetOf()) { it.animation }
      val selected = if (selectedAnimations != null)
        item in selectedAnimations
      else
        item == getCommonAnimation() || (position == 0 && getCommonAnimation() == null)

      val accent = if (selected) accentColor(itemView.context) else inactiveColor(itemView.context)

      val noAnimation = items.firstOrNull() ?: items.getOrNull(1)

      // The null item spans two slots: twice the default width plus one item's horizontal margins.
      // A width of 100 with margins 8 + 8 gives 216.
      button.layoutParams.width = if (item == null) {
        val hMargins = (button.layoutParams as ViewGroup.MarginLayoutParams).run { leftMargin + rightMargin }
        hMargins + defaultWidth * 2
      } else {
        defaultWidth
      }

      button.strokeColor = ColorStateList.valueOf(accent)
      button.setBackgroundTint(accent)

      // The null item shows "use page's animation" with the page animation's title, falling back
      // to the item at index 1.
      button.text = if (item == null) {
        formatResString(
          R.string.s1_s2_in_brackets,
          resString(R.string.use_pages_animation),
          getAnimationTitle(getCurrentPage()?.animation ?: items.getOrNull(1), noAnimation)
        )
      } else {
        getAnimationTitle(item, noAnimation)
      }
    }

    private fun getAnimationTitle(animation: String?, noAnimation: String?): String? =
      if (animation == null || animation == noAnimation)
        resString(R.string.no_animation)
      else {
        try {
          resString("top_submenuanimation$animation".toResourceId("string"))
        } catch (e: CancellationException) {
          throw e
        } catch (e: Throwable) {
          Log.WARN.logMessage("NO KEY FOUND top_submenu:animation:$animation")
          animation
        }
      }
  }
}
