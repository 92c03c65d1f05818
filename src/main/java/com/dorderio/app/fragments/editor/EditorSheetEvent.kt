/*
 * Defines the closed set of events for an editor sheet: view lifecycle, text updates, button
 * clicks and bottom-sheet state changes. Because the interface is sealed, a when over it can cover
 * every case without an else branch. Cases without a payload are data objects. Cases with a
 * payload expose their fields both as properties and through getters.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.core.activity.ToolbarActivity

sealed interface EditorSheetEvent {
    /**
     * Carries a required source string and an original text that may be null.
     */
    data class ViewCreatedEvent(
        val from: String,
        val originalText: String?
    ) : EditorSheetEvent {

        fun getSourceText(): String {
            return from
        }

        fun getOriginalTextValue(): String? {
            return originalText
        }
    }

    data object ViewStoppedEvent : EditorSheetEvent

    /**
     * Holds the same pair as ViewCreatedEvent but is a distinct type, so a handler can tell the
     * two apart.
     */
    data class SilentUpdateEvent(
        val from: String,
        val originalText: String?
    ) : EditorSheetEvent {
        fun getSourceText(): String {
            return from
        }

        fun getOriginalTextValue(): String? {
            return originalText
        }
    }

    data class UserRequestTextChangedEvent(
        val newText: String
    ) : EditorSheetEvent {
        fun getNewTextValue(): String {
            return newText
        }
    }

    /**
     * Submit, report and retry carry the host activity that sends the request. They are plain
     * classes, not data classes, so two instances are never equal even when they hold the same
     * activity.
     */
    class ClickSubmitEvent(var activity: ToolbarActivity?) : EditorSheetEvent

    class ShowReportEvent(var activity: ToolbarActivity?) : EditorSheetEvent

    class ClickRetryEvent(var activity: ToolbarActivity?) : EditorSheetEvent

    data object ClickClearEvent : EditorSheetEvent

    data object ClickInsertEvent : EditorSheetEvent

    data object ClickStopGeneratingEvent : EditorSheetEvent

    data object ClickMentalConcernOkEvent : EditorSheetEvent

    data object ClickContactUsEvent : EditorSheetEvent

    /**
     * Expansion and collapse are two separate objects rather than one event with a flag.
     */
    data object BottomSheetExpandedEvent : EditorSheetEvent

    data object BottomSheetCollapsedEvent : EditorSheetEvent
}
