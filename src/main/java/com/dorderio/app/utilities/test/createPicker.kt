/*
 * Nests twelve TestKey singletons under one grouping object, reached as createPicker.button
 * followed by the key name.
 */
package com.dorderio.app.utilities.test

@Suppress("ClassName")
object createPicker {
    /**
     * Unlike button in create.kt, this object extends no key class and only groups its members.
     */
    object button {
        object addFolder : TestKey()
        object addPdf : TestKey()
        /**
         * Inside createPicker.button, the bare name convert means this nested object, not the
         * top-level convert object.
         */
        object convert : TestKey()
        object createProject : TestKey()
        object createTemplate : TestKey()
        object customFormat : TestKey()
        object digitalCard : TestKey()
        object exploreTemplate : TestKey()
        object generate : TestKey()
        object print : TestKey()
        object social : TestKey()
        object video : TestKey()
    }
}
