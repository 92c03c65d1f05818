/*
 * Test keys for the audio picker; each object's key is its class path below this package, with the
 * JVM's '$' separators turned into dots.
 */
package com.dorderio.app.utilities.test

object audioPicker {
  object button{
    object addAudio : TestKey()
    object currentlyAdded : TestKey()
    object more : TestKey()
    object recordAudio : TestKey()
    object gallery : TestKey()
    object pickFromGallery : TestKey()
    object useLinkFromClipboard : TestKey()
    object googleDrive : TestKey()
    object dropBox : TestKey()
    object oneDrive : TestKey()
    object clearSearch : TestKey()
  }

  object textField {
    object search : TestKey()
  }

  object audioList {
    /**
     * Key is audioPicker.audioList.gallery, unlike audioPicker.button.gallery.
     */
    object gallery : TestKey()
  }
}
