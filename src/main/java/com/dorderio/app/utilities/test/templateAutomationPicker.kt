/*
 * Template automation picker button keys, each a singleton TestKey subclass under
 * templateAutomationPicker.button.
 */
package com.dorderio.app.utilities.test

object templateAutomationPicker {
    object button {
        object view : TestKey()

        object manage : TestKey()

        object automation : TestKey()

        object automationAll : TestKey()

        object openInEditor : TestKey()
    }
}
