package com.dorderio.app.fragments.template

import kotlinx.coroutines.CoroutineScope

// Coroutine block that replaces the section's items with a list holding only the placeholder template
fun TemplateSection.refreshTemplates(): suspend CoroutineScope.() -> Unit = {
    setItems(listOf(TemplateSection.placeholderTemplate))
}
