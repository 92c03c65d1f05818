/*
 * Share-option button keys, where sendTo alone extends NormalizedDynamicTestKey instead of
 * TestKey.
 */
package com.dorderio.app.utilities.test

object shareOptions {
    object button {
        object sendTo : NormalizedDynamicTestKey()

        object share : TestKey()

        object download : TestKey()
    }
}
