/*
 * Renewal date and timezone strings, whose names KeepName preserves.
 */
package com.dorderio.app.model

import com.google.android.gms.common.annotation.KeepName

data class Renewal(
  @KeepName
  val date: String,
  @KeepName
  val timezone: String
)
