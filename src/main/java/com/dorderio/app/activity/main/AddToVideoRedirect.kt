/*
 * Hands the editor activity and the given redirect to the ADD_TO_VIDEO redirect target.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.RedirectTarget

fun addToVideoRedirect(activity: DesignEditorActivity, videoRedirect: RedirectTarget.Redirect) {
            RedirectTarget.ADD_TO_VIDEO.redirect(activity, videoRedirect)
        }
