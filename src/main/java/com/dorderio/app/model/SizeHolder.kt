/*
 * Exposes a mutable, nullable original Size and display Size.
 */
package com.dorderio.app.model

interface SizeHolder {
  var originalSize: Size?
  var displaySize: Size?
}
