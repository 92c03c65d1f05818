/*
 * Declares test keys as nested singleton objects, so each is reached by a qualified path such as
 * myFormats.cell.button.remove.custom; leaves extend TestKey or DynamicTestKey.
 */
package com.dorderio.app.utilities.test

object myFormats {

    object button {
        object create : TestKey()
    }

    /**
     * cell is a DynamicTestKey itself and also a namespace for the keys nested inside it.
     */
    object cell : DynamicTestKey() {
        object custom : TestKey()
        object checkBox : DynamicTestKey() {
            object custom : TestKey()
        }
        object button {
            object expandCollapse : DynamicTestKey() {
                object custom : TestKey()
            }
            object remove : DynamicTestKey() {
                object custom : TestKey()
            }
        }
    }

    object textField {
        object name : TestKey()
        object width : TestKey()
        object height : TestKey()
    }

    object dropDown {
        object unit : TestKey()
        object selectCommonPaperSize : TestKey()
    }
}
