/*
 * Resize-screen keys; the button group is a DynamicTestKey holding one TestKey leaf.
 */
package com.dorderio.app.utilities.test

object resize {
    object textField {
        object width : TestKey()
        object height : TestKey()
    }

    object dropDown {
        object unit : TestKey()
    }

    object button : DynamicTestKey() {
        object resize : TestKey()
    }
}
