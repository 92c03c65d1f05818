/*
 * Singleton TestKey keys for five rating buttons, a close button and a suggestion list.
 */
package com.dorderio.app.utilities.test

object rateApp {
    object button {
        object rate1 : TestKey()
        object rate2 : TestKey()
        object rate3 : TestKey()
        object rate4 : TestKey()
        object rate5 : TestKey()
        object close : TestKey()
    }

    object suggestionList : TestKey()
}
