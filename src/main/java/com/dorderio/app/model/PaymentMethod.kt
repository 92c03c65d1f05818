package com.dorderio.app.model

import android.graphics.drawable.Drawable
import com.dorderio.businesscards.R
import com.dorderio.core.fragment.TitledIconInfo

/**
 * How a purchase is paid: through Google Play billing or by card. [analyticsName] is the value
 * purchase events report; the payment method picker lists each with its icon and title.
 */
enum class PaymentMethod(val analyticsName: String, override val iconRes: Int?, override val titleRes: Int) : TitledIconInfo {
    GOOGLE("google_play", R.drawable.source_google, R.string.google_play),
    CARD("card", R.drawable.ic_credit_card_24dp, R.string.credit_card);

    override val icon: Drawable? get() = null
    override val title: String? get() = null
}
