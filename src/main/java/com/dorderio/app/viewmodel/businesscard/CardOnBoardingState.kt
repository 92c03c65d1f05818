package com.dorderio.app.viewmodel.businesscard

import com.dorderio.app.Screen
import com.dorderio.app.model.CardType
import com.dorderio.core.base.getDefault
import com.google.android.gms.common.annotation.KeepName

/**
 * Blank strings and null images mean nothing entered yet. The default cardType reads the saved
 * "prefsKeyCardType" preference on each construction and falls back to DIGITAL; a stored name
 * matching no CardType makes valueOf throw.
 */
data class CardOnBoardingState(
    @KeepName val firstName: String = "",
    @KeepName val lastName: String = "",
    @KeepName val email: String = "",
    @KeepName val phoneNumber: String = "",
    @KeepName val company: String = "",
    @KeepName val job: String = "",
    @KeepName val companyWebsite: String = "",
    @KeepName val logo: String? = null,
    @KeepName val profilePicture: String? = null,
    @KeepName val coverImage: String? = null,
    @KeepName
    val cardType: CardType = getDefault().getString("prefsKeyCardType", null)
        ?.let { CardType.valueOf(it) } ?: CardType.DIGITAL,
    @KeepName val cardLoginFlow: CardLoginFlow = CardLoginFlow.ONBOARDING,
    @KeepName var hasCreatedCard: Boolean = false,
    @KeepName val agreed: Boolean = false,
    @KeepName val ready: Boolean = false,
    @KeepName
    var prefilled: Boolean = false,
    /** The onboarding page the user is on; not saved with the card. */
    @Transient val currentScreen: Screen? = null
) {
    /** What an AI image for the card starts from: the company and the job on the card. */
    val promptText: String
        get() = listOf(company, job).filter { it.isNotBlank() }.joinToString(", ")
}
