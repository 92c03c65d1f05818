/*
 * Sorts singleton TestKey subclasses for a video picker into textField, videoList and button
 * namespaces. Every key is its own object, found by its nested path.
 */
package com.dorderio.app.utilities.test

object videoPicker {
    object textField {
        object search : TestKey()
    }

    /**
     * videoList.gallery and button.gallery share a simple name but are distinct objects, told
     * apart only by their enclosing namespace.
     */
    object videoList {
        object gallery : TestKey()
    }

    object button {
        object gallery : TestKey()
        object recordAVideo : TestKey()
        object gif : TestKey()
        object googlePhotos : TestKey()
        object youTube : TestKey()
        object dropBox : TestKey()
        object googleDrive : TestKey()
        object oneDrive : TestKey()

        object myProjects : TestKey()
        object companyAssets : TestKey()
        object brandKit : TestKey()

        object more : TestKey()
        object clearSearch : TestKey()

        object pickFromGallery : TestKey()
        object addFade : TestKey()
    }
}
