/*
 * Stores the given key as the fragment's selected key, then writes the placeholder's value,
 * resolved from user details, into the clicked view, which must be a ViewGroup.
 */
package com.dorderio.app.fragments.library

import android.view.View
import android.view.ViewGroup
import com.dorderio.app.model.BrandKitField

private suspend fun BrandKitElementsWithPlaceholders<*>.FieldsViewHolder.applyPlaceholderText(
    fragment: BrandKitElementsWithPlaceholders<*>,
    key: String?,
    clickedView: View,
    clickedPlaceholder: BrandKitField
) {
    val userDetails = withUserDetails()
    fragment.selectedKey = key
    setFieldText(clickedView as ViewGroup, clickedPlaceholder, clickedPlaceholder.resolve(userDetails))
}
