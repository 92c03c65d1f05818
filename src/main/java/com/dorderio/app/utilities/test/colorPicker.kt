/*
 * Names test keys for the color picker, split into buttons, color lists, sliders and text fields.
 * The button group is itself a DynamicTestKey, and moreOptions alone among its children extends
 * NormalizedDynamicTestKey. colorList, slider and textField extend nothing and only group keys.
 */
package com.dorderio.app.utilities.test

object colorPicker {
    object button : DynamicTestKey() {
        object addToBrandKit : TestKey()
        object addToCompanyAssets : TestKey()
        /**
         * Inside colorPicker.button, an unqualified brandKit resolves to this leaf rather than the
         * top-level brandKit object.
         */
        object brandKit : TestKey()
        object clearHex : TestKey()
        object colorWheel : TestKey()
        object companyAssets : TestKey()
        object copy : TestKey()
        object custom : TestKey()
        object done : TestKey()
        object hsv : TestKey()
        object inDesign : TestKey()
        object more : TestKey()
        object moreOptions : NormalizedDynamicTestKey()
        object noColor : TestKey()
        object recent : TestKey()
        object remove : TestKey()
        object rgb : TestKey()
    }
    object colorList {
        object inDesign : TestKey()
        object more : TestKey()
        object recent : TestKey()
    }
    object slider {
        object hue : TestKey()
        object satVal : TestKey()
    }
    object textField {
        object hex : TestKey()
        object hsvHue : TestKey()
        object hsvSat : TestKey()
        object hsvVal : TestKey()
        object rgbBlue : TestKey()
        object rgbGreen : TestKey()
        object rgbRed : TestKey()
    }
}
