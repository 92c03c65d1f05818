/*
 * Social account test keys as nested TestKey singletons: a list, a follow checkbox and buttons.
 */
package com.dorderio.app.utilities.test

object socialAccounts {
    /**
     * Distinct from scheduler.socialAccountList.
     */
    object socialAccountList : TestKey()

    object checkBox {
        object follow: TestKey()
    }

    object button {
        object signIn: TestKey()

        object facebook: TestKey()

        object pinterest: TestKey()

        object instagram: TestKey()

        object linkedIn: TestKey()

        object twitter: TestKey()
    }
}
