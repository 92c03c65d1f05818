package com.dorderio.app.model

import com.dorderio.businesscards.R

/**
 * How a purchase is paid: through Google Play billing or by card. [analyticsName] is the value
 * purchase events report.
 */
enum class PaymentMethod(val analyticsName: String, val icon: Int?) {
    GOOGLE("google_play", R.drawable.source_google),
    CARD("card", R.drawable.ic_credit_card_24dp)
}
