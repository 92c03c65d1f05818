package com.dorderio.app.fragments.library

import android.app.Activity
import com.dorderio.app.model.BrandKitField
import com.dorderio.app.utilities.updateUserDetails
import com.dorderio.core.util.createInputAlert

/** Asks for this field's value and saves it to the user's profile details; [andDo] runs once it is saved. */
fun BrandKitField.prompt(activity: Activity, andDo: () -> Unit) = edit(activity, null, andDo)

/**
 * Asks for this field's new value, starting from [currentValue], and saves it to the user's profile details;
 * [andDo] runs once it is saved.
 */
fun BrandKitField.edit(activity: Activity, currentValue: String?, andDo: () -> Unit) {
    activity.createInputAlert(title(), title(), currentValue = currentValue) { value ->
        activity.updateUserDetails(key to value, andDo = andDo)
        null
    }
}
