/*
 * Declares language picker keys as nested singletons.
 */
package com.dorderio.app.utilities.test

object languagePicker {
    /**
     * The button group is itself a DynamicTestKey and also holds close.
     */
    object button : DynamicTestKey() {
        object close : TestKey()
    }

    object textField {
        object search : TestKey()
    }
}
