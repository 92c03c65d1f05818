package com.dorderio.app.viewmodel.qrcode

import com.dorderio.app.utilities.isProUser

/**
 * What the QR editor makes: a QR code for a link or a contact, or a personal, business or
 * digital card. Custom link slugs, colors beyond the free modes, and the paid defaults (logo in
 * the QR code, no branding) need the paid plan.
 */
enum class QrViewMode(private val freeColors: Boolean) {
    QrLink(true),
    QrContactCard(true),
    PersonalCard(false),
    BusinessCard(false),
    DigitalCard(false);

    /** The paid features of this mode are locked for the user. */
    fun isLocked(): Boolean = !isProUser()

    /** The QR code colors can be picked without the paid plan. */
    fun isColorPickerFree(): Boolean = freeColors

    /** The paid defaults are switched on, for users with the paid plan. */
    fun hasProDefaults(): Boolean = !isLocked()

    /** The card of this mode has a logo field. */
    fun showsLogo(): Boolean = this == BusinessCard || this == DigitalCard
}
