/*
 * Holds one TestKey, reached as pdfActions.actionList, and nothing else.
 */
package com.dorderio.app.utilities.test

object pdfActions {
    object actionList : TestKey()
}
