/*
 * Test keys for add-video-part buttons, keyed like addVideoPart.button.addVideo.
 */
package com.dorderio.app.utilities.test

object addVideoPart {
  object button {
    object addVideo : TestKey()
    object addImageOrGif : TestKey()
    object addBlankFrame : TestKey()
    object addFade : TestKey()
  }
}
