/*
 * Top-level keys for generic action and refresh buttons, apart from screen-scoped button groups.
 */
package com.dorderio.app.utilities.test

object button {
    object action : TestKey()
    object refresh : TestKey()
}
