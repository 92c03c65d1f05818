/*
 * Nests TestKey singletons for credit pack buttons and a payment method drop-down, grouped by
 * control type under plain objects.
 */
package com.dorderio.app.utilities.test

@Suppress("ClassName")
object creditPacks {
    object button {
        object buy : TestKey()
        object credits10 : TestKey()
        object credits30 : TestKey()
        /**
         * Keys are ordered alphabetically, not by amount, so credits5 follows credits30.
         */
        object credits5 : TestKey()
        object fix : TestKey()
        object retry : TestKey()
    }

    object dropDown {
        object paymentMethod : TestKey()
    }
}
