/*
 * Gathers four TestKey singletons under videoSourcePicker.button, each a separate object.
 */
package com.dorderio.app.utilities.test

object videoSourcePicker {
    object button {
        object startFromImageOrGif : TestKey()
        object startFromVideo : TestKey()
        object startFromBlank : TestKey()

        object addVideo : TestKey()
    }
}
