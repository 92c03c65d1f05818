/*
 * Declares the PDF import keys as a tree of singleton objects whose leaves each extend TestKey, so
 * each key is reached by a qualified path such as importPdf.checkBox.confirmTerms.
 */
package com.dorderio.app.utilities.test

object importPdf {
    object button {
        object replaceFontsForMe : TestKey()

        object useAsIs : TestKey()
    }

    object cell {
        /**
         * This button group sits under cell and is a separate object from importPdf.button, so its
         * keys never clash with the outer ones.
         */
        object button {
            object replaceWithBrandKitFont : TestKey()

            object replaceWithGoogleFont : TestKey()

            object uploadFont : TestKey()
        }
    }

    object checkBox {
        object confirmAllFontRights : TestKey()

        object confirmTerms : TestKey()
    }

    object fontList : TestKey()
}
