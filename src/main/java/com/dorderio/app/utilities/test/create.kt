/*
 * Nests test key singletons in dotted paths such as create.button.add. Some grouping objects, such
 * as button and formats.button, extend a key class themselves, while formats only groups.
 */
package com.dorderio.app.utilities.test

@Suppress("ClassName")
object create {
    object button : DynamicTestKey() {
        object add : TestKey()
        object addYourOwnFormat : TestKey()
        object all : TestKey()
        object custom : TestKey()
        object importPdf : TestKey()
        object personalized : TestKey()
        object printables : TestKey()
        object settings : TestKey()
    }

    object formats {
        object button : DynamicTestKey()
    }

    /**
     * templateList extends NestedTestKey directly, with no grouping object above it.
     */
    object templateList : NestedTestKey()
}
