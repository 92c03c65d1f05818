/*
 * Two TestKey objects, both nested under button and reached by qualified path.
 */
package com.dorderio.app.utilities.test

object paymentMethods {
    object button {
        object payWithGoogle : TestKey()
        object payByCreditCard : TestKey()
    }
}
