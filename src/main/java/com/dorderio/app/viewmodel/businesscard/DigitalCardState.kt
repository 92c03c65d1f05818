/*
 * Immutable snapshot of digital-card screen state; the userCards default reads Cache.digitalCards
 * each time an instance is built without that argument.
 */
package com.dorderio.app.viewmodel.businesscard

import com.dorderio.app.model.Cache
import com.dorderio.app.model.CompanyLogo
import com.dorderio.app.model.DigitalCard

data class DigitalCardState(
    val card: DigitalCard? = null,
    val userCards: List<DigitalCard>? = Cache.digitalCards,
    val isPreviewOpen: Boolean = false,
    val logos: List<CompanyLogo>? = null,

)
