/*
 * Nests TestKey singletons for downgrade buttons, reason radio buttons and a comments field, each
 * set under a plain grouping object by control type.
 */
package com.dorderio.app.utilities.test

@Suppress("ClassName")
object downgrade {
    object button {
        object changeSubscription : TestKey()
        object downgradeAccount : TestKey()
        object keepSubscription : TestKey()
    }

    /**
     * Nine radio button keys, one per reason, with other as its own key; none share an object.
     */
    object radioButton {
        object betterCompetition : TestKey()
        object cutDownExpenses : TestKey()
        object featuresNotNeeded : TestKey()
        object insufficientCs : TestKey()
        object insufficientQuality : TestKey()
        object insufficientUx : TestKey()
        object oneTimeProject : TestKey()
        object other : TestKey()
        object priceTooHigh : TestKey()
    }

    object textField {
        /**
         * comments is the only text field key here.
         */
        object comments : TestKey()
    }
}
