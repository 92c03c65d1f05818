package com.dorderio.app.fragments.library

import android.app.Activity
import com.dorderio.app.model.BrandKitField
import com.dorderio.app.utilities.updateUserDetails
import com.dorderio.businesscards.R
import com.dorderio.core.util.createInputAlert

/** Asks for this field's value and saves it to the user's profile details; [andDo] runs once it is saved. */
fun BrandKitField.prompt(activity: Activity, andDo: () -> Unit) {
    activity.createInputAlert(title(), title()) { value ->
        if (value.isBlank())
            return@createInputAlert R.string.must_not_be_empty

        activity.updateUserDetails(key to value, andDo = andDo)
        null
    }
}

/**
 * Asks for this field's new value, starting from [currentValue], and saves it to the user's profile details (an
 * empty value clears the field); [andDo] runs once it is saved.
 */
fun BrandKitField.edit(activity: Activity, currentValue: String?, andDo: () -> Unit) {
    activity.createInputAlert(title(), title(), currentValue = currentValue) { value ->
        activity.updateUserDetails(key to value, andDo = andDo)
        null
    }
}
