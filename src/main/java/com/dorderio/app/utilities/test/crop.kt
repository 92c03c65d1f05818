/*
 * Nests TestKey singletons for crop buttons and x and y text fields, each set under a plain
 * grouping object by control type.
 */
package com.dorderio.app.utilities.test

@Suppress("ClassName")
object crop {
    object button {
        /**
         * Inside crop.button, the bare name crop means this nested object, not the outer crop
         * object.
         */
        object crop : TestKey()
        object done : TestKey()
        object flip : TestKey()
        object flipHorizontally : TestKey()
        object flipVertically : TestKey()
        object freeSelection : TestKey()
        object ratio16to9 : TestKey()
        object ratio3to4 : TestKey()
        object ratio4to3 : TestKey()
        object ratio9to16 : TestKey()
        object ratioSquare : TestKey()
        object rotateLeft : TestKey()
        object rotateRight : TestKey()
        object selectAll : TestKey()
    }

    object textField {
        /**
         * Tests reach these as crop.textField.x and crop.textField.y.
         */
        object x : TestKey()
        object y : TestKey()
    }
}
