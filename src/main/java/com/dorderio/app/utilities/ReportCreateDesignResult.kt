/*
 * Builds a callback for a design-creation response. It hides the main progress indicator on screen
 * or dialog-screen fragments, then shows a connection alert when the response is recoverable or an
 * error alert otherwise.
 */
package com.dorderio.app.utilities

import android.view.View
import androidx.fragment.app.Fragment
import com.dorderio.app.network.ApiResult
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.fragment.ScreenFragment
import org.json.JSONObject

val Fragment.reportCreateDesignResult get() =
    { reason: String, response: ApiResult<JSONObject> ->
        if (response.recoverable) {
            // Fragments of neither type leave their progress state unchanged.
            if (this is ScreenFragment)
                setMainProgressVisibility(View.GONE)
            else if (this is DialogScreenFragment)
                setMainProgressVisibility(View.GONE)

            // The activity is nullable, so no alert appears once the fragment is detached.
            activity?.showAlert(reason, getStringRes(R.string.please_check_your_connection))
        } else {
            if (this is ScreenFragment)
                setMainProgressVisibility(View.GONE)
            else if (this is DialogScreenFragment)
                setMainProgressVisibility(View.GONE)

            activity?.showErrorAlert(reason, R.string.failed_to_create_project_from_template_please_contact_s)
        }
    }
