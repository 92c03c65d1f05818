package com.dorderio.app.activity

import android.app.Activity
import android.view.View
import android.widget.EditText

/**
 * Looks up an optional [EditText] by id, yielding null when the view is missing or of another type.
 */
class EditTextFinder(val activity: Activity, val viewId: Int) : () -> View? {
    /**
     * The safe cast turns a view of another type into null, so callers never see a non-EditText
     * view.
     */
    override fun invoke(): View? =
        activity.findViewById<View?>(viewId) as? EditText
}
