/*
 * Combines one screenshot eligibility setting with a list of NFC constraints, which may hold
 * several or none.
 */
package com.dorderio.app.model.wallet

data class PassConstraints(
    val screenshotEligibility: ScreenshotEligibility,
    val nfcConstraint: List<NfcConstraint>
)
