/*
 * Pairs a required start and end value, both held as strings.
 */
package com.dorderio.app.model.wallet

data class DateTime(
  val start: String,
  val end: String
)
