/*
 * Holds one DynamicTestKey, reached as openDownloadedFile.button, with nothing nested.
 */
package com.dorderio.app.utilities.test

object openDownloadedFile {
    object button : DynamicTestKey()
}
