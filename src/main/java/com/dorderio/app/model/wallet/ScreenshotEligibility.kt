/*
 * Three constants, with an unspecified marker first and two named eligibility choices.
 */
package com.dorderio.app.model.wallet

enum class ScreenshotEligibility {
    SCREENSHOT_ELIGIBILITY_UNSPECIFIED,
    ELIGIBLE,
    INELIGIBLE
}
