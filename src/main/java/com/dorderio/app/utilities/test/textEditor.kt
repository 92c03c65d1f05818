/*
 * Text editor keys: a text field and two buttons, as TestKey singletons.
 */
package com.dorderio.app.utilities.test

object textEditor {
    object textField {
        object text : TestKey()
    }

    object button {
        object font : TestKey()

        object close : TestKey()
    }
}
