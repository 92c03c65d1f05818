/*
 * Nests eight TestKey singletons under one grouping object, reached as discoverImages.button
 * followed by the key name.
 */
package com.dorderio.app.utilities.test

@Suppress("ClassName")
object discoverImages {
    /**
     * This button extends no key class, unlike the DynamicTestKey button objects in create.kt.
     */
    object button {
        object addImage : TestKey()
        object addToBrandKit : TestKey()
        object createDesign : TestKey()
        object createSlideshow : TestKey()
        object illustrations : TestKey()
        object photos : TestKey()
        object removeBackground : TestKey()
        object vectors : TestKey()
    }
}
