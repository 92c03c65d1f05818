/*
 * Each emitted value, cast to a language string, becomes the editor's translation language. When
 * the AiTranslate action is not enabled, every translatable element's text is also sent for
 * translation into it.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.ElementActionType
import kotlinx.coroutines.flow.FlowCollector

class TranslationCollector<T>(
    val activity: EditorActivity,
) : FlowCollector<T> {
    private suspend fun handle(language: String) {
        activity.setTranslationLanguage(language)

        if (!activity.isActionEnabled(ElementActionType.AiTranslate)) {
            for (element in activity.translatableElements)
                activity.translationHandler.translate(element.text, element.id, language)
        }
    }

    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: T) = handle(value as String)
}
