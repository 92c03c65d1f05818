/*
 * Hosts an AI text-writing panel: the user's typed request goes to PullOutAiTextViewModel as
 * EditorSheetEvent values, and every emission of the view model's state flow is copied onto the
 * views. One-off effects from the view model become bus posts, navigation, keyboard changes or
 * dialogs. When hosted by EditorActivity it sits in a collapsible sheet that bus events expand or
 * collapse. Elsewhere it acts as a full screen with its own padding, title and options menu. A
 * "writing" hint animates only while the response is visible and still empty, and the animation
 * job is torn down in onStop and restarted in onStart.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import android.text.InputType
import android.text.method.ScrollingMovementMethod
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.EditorActivity
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType
import com.dorderio.app.scheduleTask
import com.dorderio.app.utilities.buyCredits
import com.dorderio.app.utilities.isUserPro
import com.dorderio.app.utilities.showSupportRequest
import com.dorderio.app.utilities.showKeyboard
import com.dorderio.businesscards.R
import com.dorderio.core.base.applyWindowInsets
import com.dorderio.core.base.backgroundColor
import com.dorderio.core.base.dimenPx
import com.dorderio.core.base.formatStringOf
import com.dorderio.core.base.hideKeyboardForFragment
import com.dorderio.core.base.px
import com.dorderio.core.base.stringOf
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.addTextChangedListener
import com.dorderio.core.util.argumentsOrNew
import com.dorderio.core.util.callerScreenName
import com.dorderio.core.util.launchWriting
import com.dorderio.core.util.promptText
import com.dorderio.core.util.toolbarActivity
import com.google.android.material.button.MaterialButton
import dagger.hilt.internal.GeneratedEntryPoint as EntryPointMarker
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import app.ui.ItemPopupMenu

@EntryPointMarker
class PullOutAiText : HiltScreenFragment() {

  private val viewModel by viewModels<PullOutAiTextViewModel>()

  /**
   * Holds the hint animation; null means none is running, so the observer and onStart never start
   * a second one.
   */
  private var aiWriteJob : Job? = null

  override val layoutRes: Int
    get() = R.layout.fragment_ai_text

  val userInputField by FragmentLazyView<EditText>(this, R.id.etUserInput)
  private val userRequestView by FragmentLazyView<TextView>(this, R.id.tvUserRequest)
  private val aiResponseView by FragmentLazyView<TextView>(this, R.id.tvAiResponse)
  private val submitButton by FragmentLazyView<MaterialButton>(this, R.id.bSubmit)
  private val stopGeneratingButton by FragmentLazyView<View>(this, R.id.bStopGenerating)
  private val retryButton by FragmentLazyView<View>(this, R.id.bRetry)
  private val contactUsButton by FragmentLazyView<View>(this, R.id.bContactUs)
  private val clearButton by FragmentLazyView<View>(this, R.id.bClear)
  private val insertButton by FragmentLazyView<TextView>(this, R.id.bInsert)
  private val mentalConcernOkView by FragmentLazyView<View>(this, R.id.bMentalConcernOk)
  private val submitCollapsedButton by FragmentLazyView<View>(this, R.id.bSubmitCollapsed)
  private val reportIcon by FragmentLazyView<View>(this, R.id.ivReport)
  private val lockIcon by FragmentLazyView<View>(this, R.id.ivLock)

  /**
   * Starts the coroutine that loops until it is cancelled through aiWriteJob, either by a
   * non-empty response in the observer or by onStop.
   */
  private fun startWritingAnimation() {
    aiWriteJob = viewLifecycleOwner.lifecycleScope.launchWriting {
      // Animate one to three trailing dots in the hint until a response arrives
      var snippet = stringOf(R.string.ai_is_writing).dropLast(1) + "."
      aiResponseView.hint = snippet
      delay(500)
      while (true) {
        if (snippet.endsWith("..."))
          // Three dots minus two leaves one dot.
          snippet = snippet.dropLast(2)
        else
          snippet = "$snippet."
        aiResponseView.hint = snippet
        delay(500)
      }
    }
  }

  /**
   * Collects state and effects in the view lifecycle scope, so both collectors stop when the view
   * is destroyed.
   */
  private fun observeViewModel() {
    viewModel.state.onEach { state ->
      userInputField.apply {
        visibility = if (state.isUserInputVisible) View.VISIBLE else View.GONE
        // Every emission rewrites the field, so the cursor is moved to the end to keep typing at
        // the end of the text.
        setText(state.currentUserInput)

        setSelection(state.currentUserInput.length)
      }

      userRequestView.text = state.finalUserRequest

      // The lock shows only when the panel is collapsed and the user is not pro;
      // cmdNotifyProUnlocked hides it later without a state change.
      lockIcon.visibility =
          if (state.isCollapsed && !isUserPro()) View.VISIBLE
          else View.GONE

      submitCollapsedButton.visibility =
        if (state.isCollapsed) View.VISIBLE else View.GONE

      reportIcon.visibility =
        if (state.buttonsState.isInsertVisible && activity is EditorActivity) View.VISIBLE else View.GONE

      aiResponseView.apply {
        visibility = if (state.isAiResponseVisible) View.VISIBLE else View.GONE
        text = state.aiResponse

        if (state.isAiResponseVisible) {
          setTextIsSelectable(state.aiResponse.isNotEmpty())

          // The aiWriteJob null check keeps the animation to a single job; once any response text
          // arrives, the job is cancelled and cleared.
          if (state.aiResponse.isEmpty() && aiWriteJob == null) {
            startWritingAnimation()
          } else {
            aiWriteJob?.cancel()
            aiWriteJob = null
          }
        }
      }
      userRequestView.visibility = if (state.isUserRequestVisible) View.VISIBLE else View.GONE
      with(state.buttonsState) {
        // Trims before the check, so input of only spaces leaves submit disabled; the text
        // listener applies the same rule between emissions.
        submitButton.isEnabled = state.currentUserInput.trim().isNotEmpty()
        submitButton.visibility = if (isGenerateVisible) View.VISIBLE else View.GONE
        stopGeneratingButton.visibility = if (isStopGeneratingVisible) View.VISIBLE else View.GONE
        mentalConcernOkView.visibility = if (isMentalConcernOkVisible) View.VISIBLE else View.GONE
        retryButton.visibility = if (isRetryVisible) View.VISIBLE else View.GONE
        clearButton.visibility = if (isClearVisible) View.VISIBLE else View.GONE
        insertButton.visibility = if (isInsertVisible) View.VISIBLE else View.GONE
        contactUsButton.visibility = if (isContactUsVisible) View.VISIBLE else View.GONE
      }
      // Outside the editor the report menu depends on isInsertVisible, so the options menu is
      // rebuilt on each state.
      if (activity !is EditorActivity) {
        activity?.invalidateOptionsMenu()
      }
    }.launchIn(viewLifecycleOwner.lifecycleScope)

    val id = callerScreenName()
    // The stored ordinal defaults to -1, and getOrNull turns -1 or any out-of-range value into
    // null.
    val brandKitContext = arguments?.let {
      BrandKitContext.values().getOrNull(it.getInt("argBrandKitContext", -1))
    }

    // For this caller the insert button is relabelled with the workspace asset name only when the
    // brand kit context reports a workspace, and with my assets in every other case, including
    // null.
    if (id == "ADD_AI")
      insertButton.text = formatStringOf(
        R.string.add_to_s, stringOf(
          if (brandKitContext?.isWorkspace() == true)
            R.string.workspace_assets
          else
            R.string.my_assets
        )
      )

    viewModel.effects.onEach { event ->
      when (event) {
        is AiSearchEvent.SaveAiSearchResultEvent ->
          BusEvent("cmdSaveAiSearchResult", event.text).post()
        is AiSearchEvent.SendInsertEvent ->
          BusEvent(
            "cmdElementSelected",
            id,
            extra = EditorElement("BODY", ElementType.text).apply { text = event.text },
            data = brandKitContext
          ).post()
        AiSearchEvent.BackEvent -> goBack2()
        AiSearchEvent.HideKeyboardEvent -> hideKeyboardForFragment(userInputField)
        AiSearchEvent.ExpandEvent -> scheduleTask("cmdExpandPullOutPicker")
        is AiSearchEvent.ShowFeedbackFormEvent -> {
          activity?.showSupportRequest {
            it.put("reason", event.reason).put("error", event.error)
          }
        }
        AiSearchEvent.FocusOnInputEvent -> {
          val currentActivity = activity
          if (currentActivity != null) {
            currentActivity.showKeyboard(userInputField)
          }
          // Puts the cursor after the current input held in state.
          userInputField.setSelection(viewModel.state.value.currentUserInput.length)
        }
        AiSearchEvent.InsufficientCreditsEvent -> {
          activity.buyCredits("AI write from ${viewModel.source}")
        }
      }
    }.launchIn(viewLifecycleOwner.lifecycleScope)
  }

  /**
   * Wires listeners first, then starts observing, and only then sends ViewCreatedEvent, so the
   * collectors are active for the state it produces.
   */
  override fun onCreateView(savedInstanceState: Bundle?) {
    userInputField.addTextChangedListener { s, _, _, _ ->
      submitButton.isEnabled = s.trim().isNotEmpty()
      viewModel.handle(EditorSheetEvent.UserRequestTextChangedEvent(s.toString()))
    }

    // Outside the editor the view pads for the bottom navigation, applies window insets and starts
    // expanded.
    if (activity !is EditorActivity) {
      requireView().setBackgroundColor(backgroundColor)
      requireView().setPadding(
          0, 8f.px.toInt(), 0,
          8f.px.toInt() + R.dimen.bottom_navigation_height.dimenPx
      )
      requireView().applyWindowInsets()
      viewModel.handle(EditorSheetEvent.BottomSheetExpandedEvent)
    }

    userInputField.setRawInputType(InputType.TYPE_CLASS_TEXT)
    // The Done key submits and consumes the action; other actions return false so the default
    // handling runs.
    userInputField.setOnEditorActionListener { _, actionId, _ ->
      when (actionId) {
        EditorInfo.IME_ACTION_DONE -> {
          viewModel.handle(EditorSheetEvent.ClickSubmitEvent(toolbarActivity()))
          true
        }
        else -> false
      }
    }
    aiResponseView.movementMethod = ScrollingMovementMethod()
    submitButton.setOnClickListener {
      // One button does two jobs: it submits while generate is visible and stops generation
      // otherwise.
      viewModel.handle(
        if (viewModel.state.value.buttonsState.isGenerateVisible)
          EditorSheetEvent.ClickSubmitEvent(toolbarActivity())
        else
          EditorSheetEvent.ClickStopGeneratingEvent
      )
    }
    stopGeneratingButton.setOnClickListener {
      viewModel.handle(EditorSheetEvent.ClickStopGeneratingEvent)
    }
    retryButton.setOnClickListener {
      viewModel.handle(EditorSheetEvent.ClickRetryEvent(toolbarActivity()))
    }
    contactUsButton.setOnClickListener {
      viewModel.handle(EditorSheetEvent.ClickContactUsEvent)
    }
    clearButton.setOnClickListener {
      viewModel.handle(EditorSheetEvent.ClickClearEvent)
    }
    insertButton.setOnClickListener {
      viewModel.handle(EditorSheetEvent.ClickInsertEvent)
    }
    mentalConcernOkView.setOnClickListener {
      viewModel.handle(EditorSheetEvent.ClickMentalConcernOkEvent)
    }
    submitCollapsedButton.setOnClickListener {
      viewModel.handle(EditorSheetEvent.ClickSubmitEvent(toolbarActivity()))
    }
    reportIcon.setOnClickListener { view ->
      showReportMenu(view)
    }

    // Pro users get no icon on submit.
    if (isUserPro()) {
      submitButton.setIcon(null)
    }

    observeViewModel()

    // Falls back to "text tab" when no reason argument was passed.
    val reason = arguments?.getString("argReason") ?: "text tab"
    val prompt = promptText()
    viewModel.handle(EditorSheetEvent.ViewCreatedEvent(reason, prompt))
    // Inside the editor the panel begins collapsed; the sheet later reports changes through
    // cmdPullOutPickerExpandedChanged.
    if (activity is EditorActivity) {
      viewModel.handle(EditorSheetEvent.BottomSheetCollapsedEvent)
    }
  }

  fun showReportMenu(v: View?) {
    // Returns quietly without an activity or an anchor view.
    val a = activity ?: return
    v ?: return

    ItemPopupMenu(a, v, Gravity.BOTTOM or Gravity.END).apply {
      setTitles(R.id.report to R.string.report_result)
      inflate(R.menu.report)
      // Any item in the menu sends the report event.
      setOnMenuItemClickListener {
        viewModel.handle(EditorSheetEvent.ShowReportEvent(toolbarActivity()))
        true
      }
      show()
    }
  }

  override val screen = Screen.PULL_OUT_AI_TEXT

  fun onEventMainThread(event: BusEvent) {
    when (event.id) {
      "cmdPullOutPickerExpandedChanged" -> {
        // A null flag is treated as collapsed.
        if (event.flag == true) {
          viewModel.handle(
            EditorSheetEvent.BottomSheetExpandedEvent
          )
        } else {
          viewModel.handle(
            EditorSheetEvent.BottomSheetCollapsedEvent
          )
        }
      }
      "cmdSilentUpdate" -> {
        val args = argumentsOrNew()
        // The extra must be a Bundle; its keys are merged into the arguments before the reason is
        // read again, so a new argReason takes effect.
        args.putAll(event.extra as Bundle)
        val reason = arguments?.getString("argReason") ?: "text tab"
        val prompt = promptText()
        viewModel.handle(
          EditorSheetEvent.SilentUpdateEvent(
            reason,
            prompt,
          )
        )
      }
      "cmdNotifyProUnlocked" -> {
        // Mirrors the pro handling in onCreateView without waiting for a state emission.
        lockIcon.visibility = View.GONE
        submitButton.setIcon(null)
      }
    }
  }

  /**
   * Returns 0 inside the editor or while insert is hidden, which leaves the report menu out.
   */
  override val menuRes: Int
    get() = if (!viewModel.state.value.buttonsState.isInsertVisible ||
      activity is EditorActivity
    )
      0
    else
      R.menu.report

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    return when (item.itemId) {
      R.id.report -> {
        // Anchors the popup on the toolbar; if no view has that id, showReportMenu does nothing.
        showReportMenu(activity?.findViewById(R.id.toolbar))
        true
      }
      else -> super.onOptionsItemSelected(item)
    }
  }

  override fun onStart() {
    super.onStart()
    if (activity !is EditorActivity) {
      activity?.setTitle(R.string.ai_write)
    }
    // The writing animation cancelled in onStop starts again while the response is still empty.
    val state = viewModel.state.value
    // The view check keeps the animation from starting when no view exists.
    if (view != null && aiWriteJob == null && state.isAiResponseVisible && state.aiResponse.isEmpty())
      startWritingAnimation()
  }

  override fun onStop() {
    // The animation is cancelled and aiWriteJob is cleared; onStart starts it again while the
    // response is still empty.
    aiWriteJob?.cancel()
    aiWriteJob = null
    // Cancels first, then tells the view model, before the base onStop runs.
    viewModel.handle(EditorSheetEvent.ViewStoppedEvent)
    super.onStop()
  }
}
