/*
 * Test keys for the board picker, such as boardPicker.textField.search.
 */
package com.dorderio.app.utilities.test

object boardPicker {
  object button {
    object confirm : TestKey()
  }

  object textField{
    object createNewBoard : TestKey()
    object search : TestKey()
  }

  object boardList : TestKey()
}
