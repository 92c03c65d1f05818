package com.dorderio.app.fragments.editor

import com.dorderio.core.activity.ToolbarActivity

sealed interface EditorSheetEvent {
    /**
     * The source is required but the original text may be null, so handlers must cope with a
     * missing original.
     */
    data class ViewCreated(
        private val from: String,
        private val originalText: String?
    ) : EditorSheetEvent {

        fun getSourceText(): String {
            return from
        }

        fun getOriginalTextValue(): String? {
            return originalText
        }
    }

    data object ViewStopped : EditorSheetEvent

    /**
     * Carries the same payload as ViewCreated under a separate event type.
     */
    data class SilentUpdate(
        private val from: String,
        private val originalText: String?
    ) : EditorSheetEvent {
        fun getSourceText(): String {
            return from
        }

        fun getOriginalTextValue(): String? {
            return originalText
        }
    }

    data class UserRequestTextChanged(
        private val newText: String
    ) : EditorSheetEvent {
        fun getNewTextValue(): String {
            return newText
        }
    }

    /**
     * These three classes are plain classes, not data classes, so two instances are never equal
     * even when they hold the same activity.
     */
    class ToolbarActivityHolder(var activity: ToolbarActivity?) : EditorSheetEvent

    class ToolbarActivityRef(var activity: ToolbarActivity?) : EditorSheetEvent

    class ToolbarActivityWrapper(var activity: ToolbarActivity?) : EditorSheetEvent

    data object ClickClear : EditorSheetEvent

    data object ClickInsert : EditorSheetEvent

    data object ClickStopGenerating : EditorSheetEvent

    data object ClickMentalConcernOk : EditorSheetEvent

    data object ClickContactUs : EditorSheetEvent

    data object BottomSheetExpanded : EditorSheetEvent

    data object BottomSheetCollapsed : EditorSheetEvent
}
