/*
 * Test keys for the animation settings screen, each key built from its nesting path, such as
 * animations.slider.pageDuration.
 */
package com.dorderio.app.utilities.test

object animations {
  object animationList : TestKey()

  object slider {
    object pageDuration : TestKey()
    object inOutDuration : TestKey()
  }

  object textField{
    /**
     * Shares leaf names with slider, but the parent object keeps keys distinct.
     */
    object pageDuration : TestKey()
    object inOutDuration : TestKey()
  }

  object checkBox {
    object animateElementsTogether : TestKey()
    object applyToAll : TestKey()
  }

  object button {
    object pages : TestKey()
    object animations : TestKey()
    object duration : TestKey()
  }
}
