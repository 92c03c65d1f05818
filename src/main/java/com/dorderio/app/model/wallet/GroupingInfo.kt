/*
 * Holds an optional sort index and grouping id, each of which may be null on its own.
 */
package com.dorderio.app.model.wallet

data class GroupingInfo(
    val sortIndex: Int?,
    val groupingId: String?,
)
