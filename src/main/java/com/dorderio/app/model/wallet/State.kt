/*
 * Five constants: an unspecified marker first, then four named states.
 */
package com.dorderio.app.model.wallet

enum class State {
    STATE_UNSPECIFIED,
    ACTIVE,
    COMPLETED,
    EXPIRED,
    INACTIVE
}
