/*
 * Lists three NFC constraint values: an unspecified value and two blocking options.
 */
package com.dorderio.app.model.wallet

enum class NfcConstraint {
    NFC_CONSTRAINT_UNSPECIFIED,
    BLOCK_PAYMENT,
    BLOCK_CLOSED_LOOP_TRANSIT
}
