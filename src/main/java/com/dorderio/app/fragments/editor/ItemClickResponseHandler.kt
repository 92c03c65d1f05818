/*
 * Applies the response to a clicked item. Base64 "content" decoded to text becomes the item's SVG
 * string and clears its url; otherwise url falls back to the thumbnail URL. Width and height from
 * the response replace the size only when both are present.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.Size
import com.dorderio.app.network.ApiResponse
import com.dorderio.core.util.decodeBase64
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.optStringOrNull
import org.json.JSONObject
import java.util.concurrent.CancellationException

fun applyItemClickResponse(item: Licenseable, response: ApiResponse<JSONObject>) {
  val result = response.result
  // A decode failure is logged and treated as no content, while cancellation is rethrown.
  val data = try { result?.optStringOrNull("content")?.decodeBase64()?.let { String(it) } } catch (e: Throwable) {
    if (e is CancellationException) throw e
    logThrowable(6, e)
    null
  }

  if (data != null) {
    (item as EditorElement).svgString = data
    item.url = null
  } else {
    item.url = item.thumbUrl
  }

  if (result != null && result.has("width") && result.has("height")) {
    (item as EditorElement).size = Size(result.optInt("width", 200).toFloat(), result.optInt("height", 200).toFloat())
  }
}
