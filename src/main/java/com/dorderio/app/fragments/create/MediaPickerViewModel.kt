/*
 * Tracks which media fill a fixed list of target slots, one slot per index passed in saved state.
 * Taps from the UI either fill the first empty slot or clear the slot that already holds the same
 * item. Each tap is also written back to the saved state as JSON. On start, any previously saved
 * JSON replaces the initial slots. A Reset action does not change the state; it emits the slot
 * contents as target-index and media pairs on the events flow.
 */
package com.dorderio.app.fragments.create

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorderio.app.fragments.create.MediaPickerState.Selection
import com.dorderio.app.model.Media
import com.dorderio.core.util.reportErrorWithThrowable as reportException
import com.dorderio.core.base.getGson
import com.dorderio.core.base.gson
import com.dorderio.core.util.error
import com.dorderio.core.util.toJsonString
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import dagger.hilt.android.lifecycle.HiltViewModel
import app.dispatch.CoroutineDispatchers
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Named
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class MediaPickerViewModel @Inject constructor(
    private val savedStateHandle: SavedStateHandle,
    @Named("Dispatchers") private val dispatchers: CoroutineDispatchers,
): ViewModel() {

    /**
     * Each target index becomes one empty Selection. A missing array gives an empty list, so no
     * tap can fill anything and isMultiselect returns false.
     */
    private val initialState = MediaPickerState(
        selection = (savedStateHandle.get<IntArray?>("argTargetMediaIndices") ?: intArrayOf()).map {
            Selection(targetIndex = it)
        }
    )
    private val mutableState = MutableStateFlow(initialState)

    val state = mutableState.asStateFlow()

    /**
     * With no replay or buffer configured, emit suspends until current collectors take the event,
     * and an event emitted while nothing collects is lost.
     */
    private val mutableEvents = MutableSharedFlow<ImageSendEvent>()

    val events = mutableEvents.asSharedFlow()


    init {
        // The restore runs asynchronously on the IO dispatcher, so until it finishes the state
        // still holds the empty slots built from the indices.
        viewModelScope.launch(dispatchers.io) {
            val newState = savedStateHandle.get<String?>("argSelectedMedia")?.let {
                val type = object : TypeToken<MediaPickerState>() {}.type
                try {
                    getGson().fromJson<MediaPickerState>(it, type)
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    // Only a syntax error mentioning a duplicate key gets a second parse attempt.
                    // Any other failure is reported and yields null.
                    if (t is JsonSyntaxException && t.message?.contains("duplicate key") == true) {
                        reportException("Duplicate JSON key, falling back to remove duplicates and retry", t)

                        try {
                            // Round-trip through a generic object to drop the duplicate keys
                            getGson().fromJson(it, object : TypeToken<Any>() {})?.let { parsed ->
                                gson.fromJson<MediaPickerState>(toJsonString(parsed), type)
                            }
                        } catch (e: CancellationException) {
                            throw e
                        } catch (t: Throwable) {
                            // A failed retry also yields null, so the restore gives up and keeps
                            // the initial state.
                            error(Exception("$type cannot be deserialized from $it", t))
                            null
                        }
                    } else {
                        error(Exception("$type cannot be deserialized from $it", t))
                        null
                    }
                }
            } ?: return@launch

            // Reached only with a non-null parsed state, because every failure path returns from
            // the launch above.
            mutableState.update { newState }
        }
    }

    /**
     * Clears the media of every slot from this source but leaves its source id and position in
     * place. The count is recomputed rather than decremented. For example, slots filled from A, A
     * and B leave a count of 1.
     */
    private fun deselectSource(sourceId: String) {
        mutableState.update {
            it.copy(
                selection = it.selection.map { s ->
                    if (s.mediaSourceId == sourceId) {
                        s.copy(media = null)
                    } else {
                        s
                    }
                },
                // Only the selections from other sources remain
                count = it.selection.count { s -> s.mediaSourceId != sourceId && s.media != null }
            )
        }
    }

    /**
     * The count drops by exactly one however many slots match. The only caller, handleMultiselect,
     * runs this after confirming a slot with this source, position and media exists.
     */
    private fun deselectItem(sourceId: String, sourcePosition: Int) {
        mutableState.update {
            it.copy(
                selection = it.selection.map { s ->
                    if (s.mediaSourceId == sourceId && s.mediaSourcePosition == sourcePosition) {
                        s.copy(media = null)
                    } else {
                        s
                    }
                },
                count = it.count - 1
            )
        }
    }

    /**
     * Reset and MediaSourceRefresh do not go through handleMultiselect, so they do not write the
     * saved selection JSON.
     */
    fun handleEvent(event: MediaPickerAction) {
        when (event) {
            is MediaPickerAction.ClickPosition -> handleMultiselect(event.sourceId, event.index, event.media)
            MediaPickerAction.Reset ->
                viewModelScope.launch {
                    mutableEvents.emit(
                        ImageSendEvent.SendImages(
                            state.value.selection.map {
                                it.targetIndex to it.media
                            }
                        )
                    )
                }
            is MediaPickerAction.MediaSourceRefresh ->
                deselectSource(event.sourceId)
        }
    }

    private fun handleMultiselect(sourceId: String, sourcePosition: Int, media: Media?) {
        // A tap is a deselection only when source, position and media all match. The same position
        // with different media takes the fill branch instead.
        val isDeselection = state.value.selection.any {
            it.mediaSourceId == sourceId && it.mediaSourcePosition == sourcePosition && it.media == media
        }

        if (isDeselection) {
            deselectItem(sourceId, sourcePosition)
            viewModelScope.launch(dispatchers.io) {
                // The whole state is saved so the init block can rebuild the slots and count from
                // this JSON.
                savedStateHandle["argSelectedMedia"] =
                    getGson().toJson(state.value, object : TypeToken<MediaPickerState>() {}.type)
            }
        } else {
            // Slots fill in list order. When every slot already holds media, the tap is ignored
            // and nothing is saved.
            val slotToFill = state.value.selection.find { it.media == null } ?: return
            mutableState.update {
                it.copy(
                    selection = it.selection.map { s ->
                        if (s == slotToFill) {
                            s.copy(
                                media = media,
                                mediaSourceId = sourceId,
                                mediaSourcePosition = sourcePosition
                            )
                        } else {
                            s
                        }
                    },
                    count = it.count + 1
                )
            }
            viewModelScope.launch(dispatchers.io) {
                savedStateHandle["argSelectedMedia"] =
                    getGson().toJson(state.value, object : TypeToken<MediaPickerState>() {}.type)
            }
        }
    }

    /**
     * True only when more than one target slot exists, regardless of how many slots are filled.
     */
    fun isMultiselect() = state.value.selection.size > 1
}
