/*
 * Keeps one top-level TestKey, pageList, beside a button namespace of seven TestKey singletons,
 * each its own object.
 */
package com.dorderio.app.utilities.test

object viewer {
    object pageList : TestKey()

    object button {
        object close : TestKey()

        object edit : TestKey()
        object share : TestKey()
        object grid : TestKey()
        object settings : TestKey()
        object search : TestKey()
        object fullscreen : TestKey()
    }
}
