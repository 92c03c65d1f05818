/*
 * Groups keys under imagePicker in nested objects, with each leaf a singleton reached by its path,
 * such as imagePicker.imageList.gallery. Only facebookAlbum extends DynamicTestKey, and every
 * other leaf extends TestKey.
 */
package com.dorderio.app.utilities.test

object imagePicker {

    object button {
        object backgrounds : TestKey()
        object brandKit : TestKey()
        object clearSearch : TestKey()
        object companyAssets : TestKey()
        object dropBox : TestKey()
        object facebook : TestKey()
        object facebookAlbum : DynamicTestKey()
        object facebookTagged : TestKey()
        object gallery : TestKey()
        object gif : TestKey()
        object googleDrive : TestKey()
        object googlePhotos : TestKey()
        object instagram : TestKey()
        object mls : TestKey()
        object more : TestKey()
        object oneDrive : TestKey()
        object pickFromGallery : TestKey()
        object previouslyUploaded : TestKey()
        object searchSettings : TestKey()
        object signInToFacebook : TestKey()
        object signInToInstagram : TestKey()
        object stock : TestKey()
        object svg : TestKey()
        object takeAPhoto : TestKey()
        object useLinkFromClipboard : TestKey()
    }

    object dropDown {
        object backgroundCategory : TestKey()
    }

    /**
     * facebookSourceList sits directly under imagePicker, not inside a group object, so its path
     * has no control-kind segment.
     */
    object facebookSourceList : TestKey()

    object imageList {
        /**
         * Names such as gallery, facebook and backgrounds appear under both button and imageList,
         * and the enclosing object keeps them as separate types, so imagePicker.button.gallery and
         * imagePicker.imageList.gallery do not clash.
         */
        object backgrounds : TestKey()
        object facebook : TestKey()
        object gallery : TestKey()
        object instagram : TestKey()
        object previouslyUploaded : TestKey()
        object royaltyFree : TestKey()
    }

    object textField {
        object search : TestKey()
        object searchFacebook : TestKey()
    }
}
