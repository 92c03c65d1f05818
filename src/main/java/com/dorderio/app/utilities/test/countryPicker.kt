/*
 * Nests test key singletons for a country picker, where button is itself a DynamicTestKey and also
 * holds close.
 */
package com.dorderio.app.utilities.test

@Suppress("ClassName")
object countryPicker {
    object button : DynamicTestKey() {
        object close : TestKey()
    }

    object textField {
        object search : TestKey()
    }
}
