/*
 * Text picker test keys as nested TestKey singletons: a search field, buttons, and a banner list
 * directly under textPicker.
 */
package com.dorderio.app.utilities.test

object textPicker {
    object textField {
        object search : TestKey()
    }

    object button {
        object clearSearch: TestKey()

        object addHeading : TestKey()

        object addSubheading : TestKey()

        object addBodyText : TestKey()

        /**
         * Separate from textEditor.textField.text even though both are named text.
         */
        object text : TestKey()

        object mls : TestKey()

        object brandKit : TestKey()

        object companyAssets : TestKey()
    }

    object textBannerList : TestKey()
}
