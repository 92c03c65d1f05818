/*
 * Properties shared by playable media entries: asset, title, count, URL and duration.
 */
package com.dorderio.app.model

interface MediaItem {
  var asset: OurAd?
  val title: String
  var count: Int?
  var url: String
  var duration: Long
}
