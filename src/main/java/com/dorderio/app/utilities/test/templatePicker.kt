/*
 * Label keys for the template picker, as singleton TestKey subclasses.
 */
package com.dorderio.app.utilities.test

object templatePicker {
    object label {
        object startFromBlank : TestKey()

        object startFromBlankOrGrid : TestKey()
    }
}
