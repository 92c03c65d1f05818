/*
 * Runs the editor's pull-out AI text writer. The fragment passes EditorSheetEvent values to
 * handle(), which rewrites one PullOutAiTextState held in a StateFlow and emits one-shot
 * AiSearchEvent effects such as expand, focus, insert or back. Submit and retry go through
 * sendAiRequest: it checks the input, connectivity, login and credits, moves the typed text into
 * finalUserRequest, then runs the repository call in sendJob. A success fills aiResponse. A
 * failure goes to handleErrorResponse, which picks a message and buttons and keeps lastResponse
 * for the contact-us form. Events that carry an activity have that reference set to null once it
 * has been used.
 */
package com.dorderio.app.fragments.editor

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorderio.app.Dorderio
import com.dorderio.app.fragments.editor.PullOutAiTextState.ButtonsState
import com.dorderio.app.network.ConfigRepository
import com.dorderio.app.network.Repository
import com.dorderio.app.network.isNetworkError
import com.dorderio.app.network.sendAiRequest
import com.dorderio.app.network.model.AiTextResponse
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.SupportContact
import com.dorderio.app.utilities.hasCredits
import com.dorderio.app.utilities.isLoggedIn
import com.dorderio.app.utilities.isOffline
import com.dorderio.app.utilities.legacyFlowKey
import com.dorderio.app.utilities.sendFeedback
import com.dorderio.app.utilities.showNotice
import com.dorderio.app.utilities.showPurchaseDialog
import com.dorderio.app.utilities.showSignUpDialog
import com.dorderio.app.utilities.trimOrNull
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.util.launchUiNow
import com.dorderio.core.util.launchWithErrorHandler
import com.dorderio.core.util.showToastRes
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.IOException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel for the pull-out AI text writer of the editor.
 */
@HiltViewModel
class PullOutAiTextViewModel @Inject constructor(private val savedStateHandle: SavedStateHandle, private val repository: Repository, private val configRepository: ConfigRepository) : ViewModel() {
  /**
   * Holds the single UI state. Every change except the input-text event replaces it through update
   * and copy.
   */
  private val mutableState = MutableStateFlow(PullOutAiTextState())

  val state: StateFlow<PullOutAiTextState> = mutableState.asStateFlow()

  /**
   * The shared flow has no replay or buffer. An effect emitted while nothing collects is dropped,
   * and while collectors exist, emit suspends until each one has received it.
   */
  private val mutableEffects = MutableSharedFlow<AiSearchEvent>()

  val effects: SharedFlow<AiSearchEvent> = mutableEffects.asSharedFlow()

  /**
   * Holds the generation that is running. It is cancelled by stop-generating and before each new
   * send, so only the latest request writes the response.
   */
  private var sendJob: Job? = null

  /**
   * Set by the view-created and silent-update events. It picks the make-text path, keeps the sheet
   * open on insert when it equals "replace", and labels analytics and dialogs.
   */
  var source = "text tab"
    private set

  /**
   * The original text of the edited element. The make-text prompt appends it after the
   * instruction.
   */
  private var contextText: String? = null

  /**
   * Dispatches UI events. Lifecycle events restore or reset the state, actions start requests or
   * emit effects, and input events record typed text.
   */
  fun handle(event: EditorSheetEvent) {
    when (event) {
      is EditorSheetEvent.ViewCreatedEvent -> {
        source = event.from
        contextText = event.originalText

        val isMakeTextEtc = source == "MakeTextEtc".legacyFlowKey()

        // In the make-text flow any saved response is ignored, so the sheet always opens ready for
        // a new instruction.
        val lastAiWriteResponse =
          if (isMakeTextEtc) "" else savedStateHandle.get<String>("argLastAiWriteResponse")
            ?.trim().orEmpty()

        // A response saved from an earlier session is shown again with Clear and Insert, and the
        // sheet is expanded.
        if (lastAiWriteResponse.isNotEmpty()) {
          viewModelScope.launchUiNow {
            mutableEffects.emit(AiSearchEvent.ExpandEvent)
            mutableState.update { state ->
              state.copy(
                currentUserInput = if (isMakeTextEtc) {
                  "${getStringRes(R.string.make_it)} "
                } else {
                  state.currentUserInput
                },
                aiResponse = lastAiWriteResponse,
                isAiResponseVisible = true,
                isSendIconVisible = false,
                isUserInputVisible = false,
                buttonsState = ButtonsState(isClearVisible = true, isInsertVisible = true)
              )
            }
          }
        } else {
          // Prefills the input with the last sent request, else the current input, else the "make
          // it " prefix. For example, with both empty the field starts as "Make it " and the user
          // completes the instruction.
          if (isMakeTextEtc) {
            mutableState.update { state ->
              state.copy(
                  currentUserInput = state.finalUserRequest.ifEmpty {
                      state.currentUserInput.ifEmpty {
                          "${getStringRes(R.string.make_it)} "
                      }
                  })
            }
          }

          viewModelScope.launchUiNow { mutableEffects.emit(AiSearchEvent.FocusOnInputEvent) }
        }
      }
      is EditorSheetEvent.SilentUpdateEvent -> {
        source = event.from
        contextText = event.originalText
        // Resets to a fresh state without an effect. Only the make-text prefill is kept, and the
        // send icon or the Generate button is shown depending on whether the sheet is collapsed.
        mutableState.update { state ->
          PullOutAiTextState(
            currentUserInput = if (source == "MakeTextEtc".legacyFlowKey()) state.finalUserRequest.ifEmpty {
              state.currentUserInput.ifEmpty {
                "${getStringRes(R.string.make_it)} "
              }
            } else "",
            isSendIconVisible = state.isCollapsed,
            buttonsState = ButtonsState(isGenerateVisible = state.isCollapsed.not())
          )
        }
      }

      /// ACTIONS

      is EditorSheetEvent.ClickSubmitEvent -> {
        // Nothing happens without an activity, because the gating checks need it to show dialogs.
        sendAiRequest(event.activity ?: return, retry = false)
        event.activity = null
      }
      is EditorSheetEvent.ShowReportEvent -> {
        // Reporting needs a visible response. A second report only shows the thanks toast again.
        if (mutableState.value.isAiResponseVisible.not()) {
          event.activity = null
          return
        }

        if (mutableState.value.isAiResponseReported) {
          event.activity.showToastRes(R.string.thanks_for_reporting_the_issue)
          event.activity = null
          return
        }

        // The request and response are captured before the suspending feedback call. The reported
        // flag is set only if both are still unchanged afterwards, so a newer response is not
        // marked as reported.
        val request = mutableState.value.finalUserRequest
        val response = mutableState.value.aiResponse

        val job = viewModelScope.launchWithErrorHandler(
          errorHandler = { event.activity = null },
          block = {
            val activity = (event.activity ?: return@launchWithErrorHandler)

            if (activity.sendFeedback(request, response, "text") && mutableState.value.finalUserRequest == request && mutableState.value.aiResponse == response)
              mutableState.update { it.copy(isAiResponseReported = true) }
          },
        )

        // If job is not active - it's done immediately or cancelled.
        if (!job.isActive) event.activity = null
      }
      is EditorSheetEvent.ClickRetryEvent -> {
        sendAiRequest(event.activity ?: return, retry = true)
        event.activity = null
      }
      // When the sheet is collapsed, the send icon replaces the Generate button, but only while
      // the input field is visible.
      EditorSheetEvent.BottomSheetCollapsedEvent -> mutableState.update { state ->
        state.copy(
          isSendIconVisible = state.isUserInputVisible,
          buttonsState = state.buttonsState.copy(isGenerateVisible = false),
          isCollapsed = true
        )
      }
      // When the sheet is expanded, the Generate button returns if the input field is visible, and
      // the send icon is hidden.
      EditorSheetEvent.BottomSheetExpandedEvent -> mutableState.update { state ->
        state.copy(
          isSendIconVisible = false,
          buttonsState = state.buttonsState.copy(isGenerateVisible = state.isUserInputVisible),
          isCollapsed = false
        )
      }
      EditorSheetEvent.ClickClearEvent -> {
        // Clear drops the request, the response and the reported flag by building a default state,
        // and keeps only the collapse-dependent controls.
        mutableState.update { state ->
          PullOutAiTextState(
            isSendIconVisible = state.isCollapsed,
            buttonsState = ButtonsState(isGenerateVisible = state.isCollapsed.not())
          )
        }

        viewModelScope.launchUiNow { mutableEffects.emit(AiSearchEvent.FocusOnInputEvent) }
      }
      EditorSheetEvent.ClickContactUsEvent -> {
        // Only available after an error response was shown
        val trimLastResponse = lastResponse ?: return

        viewModelScope.launchUiNow {
          // The form key combines the status code. For example, a 500 response gives
          // "ai_write_500", with the trimmed response text or an empty string.
          mutableEffects.emit(AiSearchEvent.ShowFeedbackFormEvent("ai_write_${trimLastResponse.getStatusCode()}", trimLastResponse.getResponseText()?.trimOrNull() ?: ""))
        }
      }
      EditorSheetEvent.ClickInsertEvent -> {
        Analytics.logEvent("AI text inserted", mapOf("from" to source))

        viewModelScope.launchUiNow {
          mutableEffects.emit(AiSearchEvent.SendInsertEvent(mutableState.value.aiResponse))
          // With source "replace" the insert happens but the sheet stays open. Every other source
          // also navigates back.
          if (source != "replace") mutableEffects.emit(AiSearchEvent.BackEvent)
        }
      }
      EditorSheetEvent.ClickMentalConcernOkEvent -> {
        // Confirming the mental-concern notice behaves exactly like Clear.
        handle(EditorSheetEvent.ClickClearEvent)
      }
      EditorSheetEvent.ClickStopGeneratingEvent -> {
        sendJob?.cancel()

        // Stopping puts the sent request back into the input for editing and hides the response
        // area.
        mutableState.update { state ->
          state.copy(
            currentUserInput = state.finalUserRequest,
            finalUserRequest = "",
            isAiResponseVisible = false,
            isSendIconVisible = state.isCollapsed,
            isUserInputVisible = true,
            isUserRequestVisible = false,
            buttonsState = ButtonsState(isGenerateVisible = state.isCollapsed.not())
          )
        }

        viewModelScope.launchUiNow { mutableEffects.emit(AiSearchEvent.FocusOnInputEvent) }
      }
      EditorSheetEvent.ViewStoppedEvent -> {
        viewModelScope.launchUiNow {
          // Emits the current response so the fragment can save it. The view-created event later
          // reads it back as argLastAiWriteResponse.
          mutableEffects.emit(AiSearchEvent.SaveAiSearchResultEvent(mutableState.value.aiResponse))
        }
      }

      /// INPUT INTERACTIONS

      is EditorSheetEvent.UserRequestTextChangedEvent -> {
        // Writes into the current state object in place rather than through update, so no new
        // state is emitted. sendAiRequest reads the value later.
        mutableState.value.currentUserInput = event.newText
      }
    }
  }

  private var lastResponse: AiTextResponse? = null

  /**
   * Maps a failed response to a message and a button set. Network errors offer Generate, 422 shows
   * a plain message, 402/403 reset to input and ask for credits, and other codes offer Contact us.
   */
  private fun handleErrorResponse(aiTextResponse: AiTextResponse) {
    var response = ""
    var generateError = false
    var isContactUsVisible = false

    when {
      aiTextResponse.getStatusCode().isNetworkError -> {
        response = getStringRes(R.string.please_check_your_connection)
        generateError = true
      }
      aiTextResponse.getStatusCode() == 422 -> {
        response = getStringRes(R.string.we_could_not_process_your_request_at_this_time)
      }
      // Credit errors restore the request into the input and trigger the purchase flow with a
      // credit refresh. The early return leaves aiResponse and lastResponse untouched.
      aiTextResponse.getStatusCode() == 402 ||
      aiTextResponse.getStatusCode() == 403 -> {
          mutableState.update { state ->
              PullOutAiTextState(
                  currentUserInput = state.finalUserRequest,
                  isSendIconVisible = state.isCollapsed,
                  buttonsState = ButtonsState(isGenerateVisible = state.isCollapsed.not())
              )
          }

          viewModelScope.launch {
              mutableEffects.emit(AiSearchEvent.InsufficientCreditsEvent)
              Dorderio.repository.fetchCredit()
          }
          return
      }
      else -> {
        // Any other status, for example 500, shows the support email and makes Contact us
        // available.
        response = getStringWithArgs(R.string.please_try_again_later_or_contact_support_at_s, SupportContact.email)
        isContactUsVisible = true
      }
    }

    mutableState.update { state ->
      state.copy(
        aiResponse = response,
        buttonsState = ButtonsState(false, false, generateError, false, false, isContactUsVisible, false)
      )
    }
    lastResponse = aiTextResponse
  }

  /**
   * The checks run in order (empty input, offline, not logged in, no credits), and the first
   * failure stops with the matching notice or dialog.
   */
  private fun sendAiRequest(activity: ToolbarActivity, retry: Boolean) {

    // A retry with an empty input still proceeds, because finalUserRequest keeps the last sent
    // request.
    if (mutableState.value.currentUserInput.orEmpty().trim().isEmpty() &&
      mutableState.value.finalUserRequest.isEmpty()
    ) return

    if (isOffline) {
      activity.showNotice("AI write from $source")
      return
    }

    if (!isLoggedIn) {
      activity.showSignUpDialog("AI write from $source", false, true)
      return
    }

    if (!hasCredits) {
      activity.showPurchaseDialog()
      return
    }

    mutableState.update { state ->
      // to avoid using non trimmed input
      val userRequest = state.currentUserInput.orEmpty().trim().ifEmpty { state.finalUserRequest }

      state.copy(
        currentUserInput = "",
        finalUserRequest = userRequest,
        isAiResponseReported = false,
        isAiResponseVisible = true,
        isSendIconVisible = false,
        isUserInputVisible = false,
        isUserRequestVisible = true,
        buttonsState = ButtonsState(isStopGeneratingVisible = true)
      )
    }

    // Cancelling before relaunching prevents an older call from overwriting the new request's
    // response.
    sendJob?.cancel()

    sendJob = viewModelScope.launchUiNow {
      mutableEffects.emit(AiSearchEvent.HideKeyboardEvent)
      mutableEffects.emit(AiSearchEvent.ExpandEvent)

      val promptValue = mutableState.value.finalUserRequest
      // A prompt that matches the config filter is not sent and is shown as the 422 "could not
      // process" error.
      if (configRepository.matchesFilter(promptValue, "text")) {
        handleErrorResponse(AiTextResponse(null, false, 422))
        return@launchUiNow
      }

      Analytics.logEvent(
        "AI text generated", mapOf(
          "from" to source,
          "flavor" to "dorderioBizc",
          "retry" to retry.toString()
        )
      )

      try {
        // In the make-text flow, an input starting with "make it" (any case) is used as is.
        // Otherwise it is first translated to English, and that translation becomes the
        // instruction, with a failed translation reported like any error.
        val response = if (source == "MakeTextEtc".legacyFlowKey()) {
          val title =
            if (promptValue.trim().startsWith("make it", ignoreCase = true)) promptValue
            else {
              val translationRequest = "Translate the following text to English \n" + promptValue
              val response = repository.sendAiRequest(translationRequest)

              if (response.isSucceeded().not()) {
                handleErrorResponse(response)
                return@launchUiNow
              }

              response.getResponseText() ?: ""
            }

          // Example: "Make it shorter" produces "For the following message, Make it shorter \n"
          // followed by the original text.
          repository.sendAiRequest("For the following message, $title \n${contextText}")
        } else {
          repository.sendAiRequest(promptValue)
        }

        if (response.isSucceeded().not()) {
          handleErrorResponse(response)
          return@launchUiNow
        }

        // The credit refresh runs as a child coroutine, so the response is shown without waiting
        // for it.
        launch {
          Dorderio.repository.fetchCredit()
        }

        mutableState.update { state ->
          state.copy(
            aiResponse = response.getResponseText() ?: "",
            buttonsState = ButtonsState(isInsertVisible = true, isClearVisible = true)
          )
        }
      } catch (e: IOException) {
        // An IOException shows a failure message with Retry and Clear. Retry resends
        // finalUserRequest.
        mutableState.update { state ->
          state.copy(
            aiResponse = "${getStringRes(R.string.terrible_failure)}\n${getStringRes(R.string.please_try_again_soon)}",
            buttonsState = ButtonsState(isRetryVisible = true, isClearVisible = true)
          )
        }
      }
    }
  }
}
