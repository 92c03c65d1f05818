/*
 * Declares layer-panel keys as nested singleton objects extending TestKey, grouped by element kind
 * and by cell. Several simple names repeat across groups, so each key is identified only by its
 * full path.
 */
package com.dorderio.app.utilities.test

object layers {
    object button {
        object all : TestKey()

        object close : TestKey()

        object images : TestKey()

        object next : TestKey()

        object other : TestKey()

        object previous : TestKey()

        object redo : TestKey()

        object replace : TestKey()

        object replaceAll : TestKey()

        object seeAll : TestKey()

        object selectAll : TestKey()

        object selectAllResults : TestKey()

        object text : TestKey()

        object undo : TestKey()
    }

    object cell {
        object checkBox {
            object select : TestKey()
        }

        object textField {
            object text : TestKey()
        }
    }

    /**
     * all, images, other and text also appear under layers.button, but these are different objects
     * reached through layerList.
     */
    object layerList {
        object all : TestKey()

        object images : TestKey()

        object other : TestKey()

        object text : TestKey()
    }

    /**
     * replace and search here are distinct from layers.button.replace, separated only by their
     * parent group.
     */
    object textField {
        object replace : TestKey()

        object search : TestKey()
    }
}
