/*
 * Pairs a required start and end DateTime; neither field may be null.
 */
package com.dorderio.app.model.wallet

data class TimeInterval(
    val start: DateTime,
    val end: DateTime
)
