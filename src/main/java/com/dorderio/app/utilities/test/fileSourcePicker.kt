/*
 * Each of the seven leaves under fileSourcePicker.button is a singleton subclass of TestKey,
 * reached by its full nested path.
 */
package com.dorderio.app.utilities.test

object fileSourcePicker {

    object button {
        object dropBox : TestKey()
        object files : TestKey()
        object gallery : TestKey()
        object googleDrive : TestKey()
        object googlePhotos : TestKey()
        object myPdfs : TestKey()
        object oneDrive : TestKey()
    }
}
