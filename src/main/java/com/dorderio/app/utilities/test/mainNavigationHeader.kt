/*
 * Declares header keys as singleton objects extending TestKey, with buttons and a text field
 * grouped under the header object.
 */
package com.dorderio.app.utilities.test

object mainNavigationHeader {
    object button {
        object assets : TestKey()

        object company : TestKey()

        object credits : TestKey()

        object hamburger : TestKey()

        object helpCenter : TestKey()

        object notifications : TestKey()

        object privacy : TestKey()

        object profile : TestKey()

        object rateApp : TestKey()

        object reportIssue : TestKey()

        object requestFeature : TestKey()

        object search : TestKey()

        object settings : TestKey()

        object shareApp : TestKey()

        object team : TestKey()

        object terms : TestKey()
    }

    /**
     * This search key is a different object from button.search, so references must name the
     * textField group.
     */
    object textField {
        object search : TestKey()
    }
}
