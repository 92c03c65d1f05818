/*
 * Holds one singleton TestKey subclass, reached as searchImagesFrom.filterList.
 */
package com.dorderio.app.utilities.test

object searchImagesFrom {
    object filterList : TestKey()
}
