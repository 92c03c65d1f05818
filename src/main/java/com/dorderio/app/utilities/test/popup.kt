/*
 * Declares TestKey objects grouped by kind into textField, button and checkBox namespaces, each
 * reached by qualified path.
 */
package com.dorderio.app.utilities.test

object popup {

    object textField {
        object input : TestKey()
    }

    object button {
        object ok : TestKey()
        object cancel : TestKey()
    }

    object checkBox {
        object selected : TestKey()
    }
}
