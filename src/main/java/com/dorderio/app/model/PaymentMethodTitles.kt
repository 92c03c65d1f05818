package com.dorderio.app.model

import com.dorderio.businesscards.R

/** The name of the payment method as the payment method pickers list it. */
val PaymentMethod.titleRes: Int
    get() = when (this) {
        PaymentMethod.GOOGLE -> R.string.google_play
        PaymentMethod.CARD -> R.string.credit_card
    }
