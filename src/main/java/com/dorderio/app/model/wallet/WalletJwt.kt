/*
 * Holds save-to-wallet JWT claims: fixed audience and type, an issuer read from a string resource.
 */
package com.dorderio.app.model.wallet

import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes

/**
 * Callers must supply iat and payload; origins stays null unless given.
 */
data class WalletJwt(
    val iss: String = getStringRes(R.string.wallet_google_services_account_email),
    val aud: String = "google",
    val typ: String = "savetowallet",
    val iat: Int,
    val origins: List<String>? = null,
    val payload: GenericPayload
)
