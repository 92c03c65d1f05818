/*
 * Handles a tap on a placeholder. It stores the placeholder's key as selected and resolves its
 * value from user details. A non-manager with a non-empty value gets it posted on the event bus,
 * and a manager gets it written into the view. Otherwise a selectable placeholder opens a selector
 * of its value and alternatives.
 */
package com.dorderio.app.fragments.library

import android.view.View
import android.view.ViewGroup
import com.dorderio.app.model.BrandKitField
import com.dorderio.app.model.BrandKitText
import com.dorderio.app.model.BusEvent
import com.dorderio.core.util.selector
import com.dorderio.core.util.showDialog

internal suspend fun BrandKitElementsWithPlaceholders<*>.FieldsViewHolder.onPlaceholderClicked(
    fragment: BrandKitElementsWithPlaceholders<*>,
    placeholder: BrandKitField,
    v: View
) {
    val userDetails = withUserDetails()
    fragment.selectedKey = placeholder.key
    val value = placeholder.resolve(userDetails)

    // While text is being edited, a text change is posted; otherwise an element selection carrying
    // the brand kit context is posted.
    if (!value.isNullOrEmpty() && !fragment.brandKitContext.isManager) {
        if (fragment.editingText)
            BusEvent("cmdTextChanged", value, flag = true).post()
        else
            BusEvent(
                "cmdBrandKitElementSelected",
                key = placeholder.key,
                data = BrandKitText.fromContent(value),
                extra = fragment.brandKitContext
            ).post()
        return
    }

    // Managers get the value written into the view even when it is null or empty, and they never
    // reach the selector.
    if (fragment.brandKitContext.isManager) {
        setFieldText(v as ViewGroup, placeholder, value)
        return
    }

    if (!placeholder.isSelectable)
        return

    // Offer the placeholder's own value first, followed by the non-empty values of its alternatives
    val details = withUserDetails()
    val items = placeholder.alternatives.mapNotNullTo(mutableListOf()) { alternative ->
        alternative.resolve(details)?.takeIf { it.isNotEmpty() }
    }
    placeholder.resolve(details)?.let { items.add(0, it) }

    // The index passed back by the selector refers to the same items list that the dialog shows.
    fragment.selector(placeholder.title(), items) { index ->
        fragment.selectPlaceholder(items, placeholder, index)
    }.showDialog()
}

/**
 * Posts the chosen item using the same two events as a direct tap, so a selection from the list
 * behaves like tapping a filled value.
 */
private fun BrandKitElementsWithPlaceholders<*>.selectPlaceholder(
    items: List<String>,
    placeholder: BrandKitField,
    index: Int
) {
    if (editingText)
        BusEvent("cmdTextChanged", items[index], flag = true).post()
    else
        BusEvent(
            "cmdBrandKitElementSelected",
            key = placeholder.key,
            data = BrandKitText.fromContent(items[index]),
            extra = brandKitContext
        ).post()
}
