package com.dorderio.app.utilities

import com.dorderio.app.model.Licenseable

internal suspend fun LicensePayment.obtainLicensesBody(licenseablesIncludedInUpsellOrPayableWithCredits: List<Licenseable>) {
    // No card setup: the licenses are obtained through the upsell plan or paid with credits.
    process(null, licenses = licenseablesIncludedInUpsellOrPayableWithCredits)
}
