/*
 * Nests singleton objects into key paths such as fontPicker.slider.textSize, where each leaf
 * extends either TestKey or NormalizedDynamicTestKey.
 */
package com.dorderio.app.utilities.test

object fontPicker {

    object button {
        object addGoogleFont : TestKey()
        object addNew : TestKey()
        object brandKit : TestKey()
        object companyAssets : TestKey()
        object expand : NormalizedDynamicTestKey()
        object expandBrandKit : NormalizedDynamicTestKey()
        object language : TestKey()
        object stock : TestKey()
        object uploadFont : TestKey()
        object use : NormalizedDynamicTestKey()
        object useBrandKit : NormalizedDynamicTestKey()
    }

    object cell {

        object button {
            /**
             * This is a separate type from fontPicker.button.expand because it is nested under
             * cell, and it extends TestKey rather than NormalizedDynamicTestKey.
             */
            object expand : TestKey()
        }
    }

    object fontList : TestKey()
    object languageList : TestKey()

    object slider {
        object textSize : TestKey()
    }

    object textField {
        object search : TestKey()
        object textSize : TestKey()
    }
}
