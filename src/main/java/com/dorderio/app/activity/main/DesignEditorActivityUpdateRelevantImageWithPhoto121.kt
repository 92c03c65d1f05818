package com.dorderio.app.activity.main

/** Reports a failed photo update; the upload state is only refreshed if the pending upload id was removed. */
fun DesignEditorActivity.updateRelevantImageWithPhoto1_onFailure(
    removed: Boolean,
    t: Throwable
) {
    // Without the removal (the id was never registered, or is already settled) the caller has
    // hidden the progress itself, so only the error is reported.
    if (removed)
    {
        hideProgress()

        updateUploadState()
    }

    handleError(t)
}
