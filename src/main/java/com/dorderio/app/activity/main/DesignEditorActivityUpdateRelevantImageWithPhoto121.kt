package com.dorderio.app.activity.main

/** Reports a failed photo update; the upload state is only refreshed if the pending upload id was removed. */
fun DesignEditorActivity.updateRelevantImageWithPhoto1_onFailure(
    removed: Boolean,
    t: Throwable
) {
    // Without the removal, another path still owns the pending id and its progress state, so only
    // the error is reported.
    if (removed)
    {
        hideProgress()

        updateUploadState()
    }

    handleError(t)
}
