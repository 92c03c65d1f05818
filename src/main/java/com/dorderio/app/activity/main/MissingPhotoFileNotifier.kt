/*
 * Shows a toast on the editor activity saying that the selected file seems to be missing.
 */
package com.dorderio.app.activity.main

import com.dorderio.businesscards.R
import com.dorderio.core.util.showToastRes

class MissingPhotoFileNotifier {
    suspend operator fun invoke(activity: DesignEditorActivity) {
        activity.showToastRes(R.string.the_selected_file_seems_to_be_missing)
    }
}
