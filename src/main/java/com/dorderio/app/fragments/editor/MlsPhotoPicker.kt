/*
 * Shows the photos of one MLS result as a pickable media list on top of MediaPicker. onCreate
 * reads the result and its image URLs from fragment arguments as JSON, tolerating duplicate keys.
 * getItemsOrNull turns each image into an online-URL Media row. While a result is set, one header
 * row is counted, and view type -2 binds it to MlsResultViewHolder.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import android.view.View
import com.dorderio.app.ExceptionReportUtils
import com.dorderio.app.Screen
import com.dorderio.app.fragments.create.MediaPicker
import com.dorderio.app.model.Media
import com.dorderio.app.model.MlsResult
import com.dorderio.businesscards.R
import com.dorderio.core.base.gson
import com.dorderio.core.base.surfaceColorOfFragment
import com.dorderio.core.util.error
import com.dorderio.core.util.toJson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.util.concurrent.CancellationException

class MlsPhotoPicker : MediaPicker() {

  /**
   * Each target type has an untyped twin token, used only for the duplicate-key retry in
   * fromJsonExtra.
   */
  class MlsItemTypeToken : TypeToken<MlsResult>()
  class DeduplicatedItemTypeToken : TypeToken<Any?>()
  class MlsImagesListTypeToken : TypeToken<List<MlsResult.ImageUrls>>()
  class DeduplicatedImagesTypeToken : TypeToken<Any?>()

  override val screen = Screen.MLS_PHOTO_PICKER

  var item: MlsResult? = null
  var images: List<MlsResult.ImageUrls>? = null

  override val layoutRes get() = R.layout.fragment_static_list
  override val headerCount get() = if (item == null) 0 else 1
  override val isHeaderShown get() = super.isHeaderShown && images?.isEmpty() == true

  /**
   * When images is null the base list is used; an empty list gives no rows rather than falling
   * back.
   */
  override fun getItemsOrNull() = images?.map {
    Media(Media.typeOnlineUrl).apply {
      thumbUrl = it.getThumbnail()
      url = it.getFull()
    }
  } ?: super.getItemsOrNull()

  override fun createViewHolder(v: View, viewType: Int) =
    if (viewType == -2)
      /**
       * item!! relies on this view type being requested only while item is set, which is also when
       * headerCount is 1.
       */
      MlsResultViewHolder(this, v, item!!)
    else
      super.createViewHolder(v, viewType)

  override fun getLayoutResId(viewType: Int) =
    if (viewType == -2)
      R.layout.item_mls_result_selected
    else
      super.getLayoutResId(viewType)

  override fun onViewCreated2(savedInstanceState: Bundle?) {
    super.onViewCreated2(savedInstanceState)
    view?.setBackgroundColor(surfaceColorOfFragment)
  }

  override fun fetchItems(refresh: Boolean) {
    // refresh is ignored because the rows come from the arguments, so rebinding is enough.
    reloadAndNotify()
  }

  override val isPro get() = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    item = arguments?.getString("item")?.fromJsonExtra(MlsItemTypeToken(), DeduplicatedItemTypeToken())
    // Without an explicit list, a selected result always provides the images, even when it has none
    images = arguments?.getString("argMlsImages")?.fromJsonExtra(MlsImagesListTypeToken(), DeduplicatedImagesTypeToken())
      ?: item.let { if (it != null) it.images else images }
  }

  /** Parses a JSON extra, retrying once without duplicate keys when Gson rejects them, and reports any other failure. */
  private fun <T> String.fromJsonExtra(token: TypeToken<T>, deduplicatedToken: TypeToken<Any?>): T? {
    val type = token.type
    val e = try {
      return gson.fromJson<T>(this, type)
    } catch (e: CancellationException) {
      throw e
    } catch (e: Throwable) {
      e
    }
    // Duplicate keys are recognised only by the text of Gson's exception message.
    if (e is JsonSyntaxException && e.message?.contains("duplicate key") == true) {
      ExceptionReportUtils.reportException("Duplicate JSON key, falling back to remove duplicates and retry", e)
      try {
        // Parsing as Any? gives generic maps and lists that do not reject repeated keys, and
        // re-serializing them produces JSON the typed parse accepts.
        val raw = gson.fromJson(this, deduplicatedToken)
        return if (raw != null) gson.fromJson<T>(raw.toJson(), type) else null
      } catch (e1: CancellationException) {
        throw e1
      } catch (e1: Throwable) {
        error(Exception("Extra $type cannot be deserialized from $this", e1))
      }
    } else {
      error(Exception("Extra $type cannot be deserialized from $this", e))
    }
    // Reached only after a failure was passed to error and that call returned.
    return null
  }
}
