/*
 * Shows a toast from a string resource on the design editor activity.
 */
package com.dorderio.app.activity.main

import com.dorderio.businesscards.R
import com.dorderio.core.util.showToastRes

private fun DesignEditorActivity.showMissingFileMessage() =
    showToastRes(R.string.the_selected_file_seems_to_be_missing)
