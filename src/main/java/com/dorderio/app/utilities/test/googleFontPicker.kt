/*
 * Builds a singleton key tree for googleFontPicker in which expand and use extend
 * NormalizedDynamicTestKey and the other leaves extend TestKey.
 */
package com.dorderio.app.utilities.test

object googleFontPicker {

    object button {
        object back : TestKey()
        object close : TestKey()
        object expand : NormalizedDynamicTestKey()
        object language : TestKey()
        object use : NormalizedDynamicTestKey()
    }

    object textField {
        object search : TestKey()
    }
}
