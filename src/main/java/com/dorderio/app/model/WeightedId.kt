package com.dorderio.app.model

import com.google.gson.annotations.SerializedName

/**
 * A general purpose holder of an [id] with nullable [altIds] that are alternately valid and a [weight].
 */
class WeightedId(
  @SerializedName("id")
  val id: String,
  @SerializedName("alt")
  val altIds: List<String>? = null,
  @SerializedName("weight")
  var weight: Int = DEFAULT_WEIGHT,
  /** The format starts out selected in the setup. */
  @SerializedName("enabled")
  var enabled: Boolean = false
) {
  companion object {
    const val DEFAULT_WEIGHT = 1
    const val MAX_WEIGHT = Integer.MAX_VALUE
  }

  /**
   * Heavy means a weight of 3 or more; the default weight of 1 is not.
   */
  val isHeavy
    get() = weight > 2
}
