/*
 * Groups singleton TestKey subclasses for upgrade-related buttons and a payment-method drop-down.
 * Each object is one instance reached by its dotted path, such as upgrade.button.retry.
 */
package com.dorderio.app.utilities.test

object upgrade {
    object button {
        object unlock : TestKey()
        object upgrade : TestKey()
        /**
         * upgradePlan, upgradeMonthly, upgradeYearly and upgradeForever are distinct objects
         * despite the shared prefix.
         */
        object upgradePlan : TestKey()
        object upgradeMonthly : TestKey()
        object upgradeYearly : TestKey()
        object upgradeForever : TestKey()
        object retry : TestKey()
        object fix : TestKey()
        object skip : TestKey()
        object seeUnlock : TestKey()
        object learnMore : TestKey()
        object seePricing : TestKey()
    }

    object dropDown {
        object paymentMethod : TestKey()
    }
}
