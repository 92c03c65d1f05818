/*
 * companyList is a key itself, while button only groups the createWorkspace key.
 */
package com.dorderio.app.utilities.test

object companyPicker {
    object button {
        object createWorkspace : TestKey()
    }
    object companyList : TestKey()
}
