package com.dorderio.app.fragments.businesscard.main

import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.CompanyLogo
import com.dorderio.app.utilities.toastError

internal suspend fun EditCard.updateEventLogo(event: BusEvent) {
    // Throws if the event has no text; callers must put the brand kit id there and a CompanyLogo
    // in obj.
    val brandKitId = event.text!!
    val companyLogo = event.obj as CompanyLogo

    val logoUrl = companyLogo.smallLogoUrl
    if (logoUrl != null) {
        // The remote logo is shown first so something appears while the local file loads.
        showLogo(brandKitId = brandKitId, logoPath = null, logoUrl = logoUrl)
    }

    val logoFile = companyLogo.localLogoForDigitalCard()
    if (logoFile == null) {
        toastError()
    }

    // Runs even when the file failed to load, leaving a null path alongside the URL.
    showLogo(brandKitId = brandKitId, logoPath = logoFile?.path, logoUrl = logoUrl)
}
