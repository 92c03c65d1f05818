/*
 * Declares test keys as nested singleton objects: eight TestKey objects under button and one
 * pageList key, each reached by its qualified path.
 */
package com.dorderio.app.utilities.test

object pageOrder {
    object button {
        object delete : TestKey()
        object duplicate : TestKey()
        object changeTemplate : TestKey()
        object resize : TestKey()
        object fullscreen : TestKey()
        object animation : TestKey()
        object addPage : TestKey()
        object appendPage : TestKey()
    }

    object pageList : TestKey()
}
