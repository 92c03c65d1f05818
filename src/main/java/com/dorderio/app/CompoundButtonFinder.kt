/*
 * Each call looks up the view by id in the activity, so no reference is held between calls.
 */
package com.dorderio.app

import android.app.Activity
import android.view.View
import android.widget.CompoundButton

class CompoundButtonFinder(val activity: Activity, val id: Int) : () -> CompoundButton? {
    override fun invoke(): CompoundButton? {
        // Null if the id is absent or the view is not a CompoundButton.
        return activity.findViewById<View>(id) as? CompoundButton
    }
}
