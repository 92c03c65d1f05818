package com.dorderio.app.utilities

import com.dorderio.app.model.Licenseable

internal suspend fun LicensePayment.obtainLicensesBody(licenseablesIncludedInUpsellOrPayableWithCredits: List<Licenseable>) {
    // Passes null params, so the payment is built only from the given licenseables.
    processPayment(
        joParams = null,
        licenseablesIncludedInUpsellOrPayableWithCredits = licenseablesIncludedInUpsellOrPayableWithCredits
    )
}
