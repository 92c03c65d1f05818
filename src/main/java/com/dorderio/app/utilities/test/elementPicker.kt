/*
 * Declares singleton objects that subclass TestKey, nested by control kind: buttons, drop-downs,
 * an image list, two flat lists and text fields. No object holds state or logic, and each leaf
 * object is one key that a test reaches by its full path, such as elementPicker.button.sticker.
 */
package com.dorderio.app.utilities.test

object elementPicker {
    object button {
        object gallery : TestKey()

        object companyAssets : TestKey()

        object svg : TestKey()

        object shape : TestKey()

        object sticker : TestKey()

        object pickFromGallery : TestKey()

        object logo : TestKey()

        object more : TestKey()

        object brandKit : TestKey()

        object dropBox : TestKey()

        object googleDrive : TestKey()

        object oneDrive : TestKey()

        object useLinkFromClipboard : TestKey()

        object searchSettings : TestKey()

        object clearSearch : TestKey()

        object clearSearchStickers : TestKey()
    }

    object dropDown {
        object shapeCategory : TestKey()

        object stickerCategory : TestKey()
    }

    /**
     * This gallery is a different object from button.gallery, so only the enclosing object tells
     * the two keys apart.
     */
    object imageList {
        object gallery : TestKey()
    }

    object shapeList : TestKey()

    object stickerList : TestKey()

    object textField {
        object search : TestKey()

        object searchStickers : TestKey()
    }
}
