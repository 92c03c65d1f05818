/*
 * Nests one test key singleton, reached as convert.button.execute, which extends
 * NormalizedDynamicTestKey; the two objects above it only group it.
 */
package com.dorderio.app.utilities.test

@Suppress("ClassName")
object convert {
    object button {
        object execute : NormalizedDynamicTestKey()
    }
}
