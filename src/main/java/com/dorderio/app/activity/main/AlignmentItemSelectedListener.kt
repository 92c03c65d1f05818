/*
 * Records the chosen alignment reference in a shared box and reapplies the current alignment with
 * it. The boxes are shared, so other code can read the new choice.
 */
package com.dorderio.app.activity.main

import android.view.View
import android.widget.AdapterView
import kotlin.jvm.internal.Ref

internal class AlignmentItemSelectedListener(
    val relativeTo: Ref.ObjectRef<DesignEditorActivity.AlignRelativeTo>,
    val alignment: Ref.ObjectRef<DesignEditorActivity.Alignment?>,
    val activity: DesignEditorActivity,
    val value: Ref.FloatRef
): AdapterView.OnItemSelectedListener {
    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Position maps directly to enum declaration order, so the spinner entries must be listed
        // in the same order as AlignRelativeTo.values().
        relativeTo.element = DesignEditorActivity.AlignRelativeTo.values()[position]
        // If no alignment has been chosen yet, only the reference is stored.
        alignment.element?.let { activity.align(it, relativeTo.element, value.element) }
    }
}
