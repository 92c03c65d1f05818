/*
 * Two constants: an unspecified marker first, then SHA-1 as the only named algorithm.
 */
package com.dorderio.app.model.wallet

enum class TotpAlgorithm {
    TOTP_ALGORITHM_UNSPECIFIED,
    TOTP_SHA1
}
