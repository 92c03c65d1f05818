package com.dorderio.core.util

/** A note about the user's plan, set on its own line under a description, marked as included. */
fun formatPlanInfo(info: String): String = "\u2713 $info"
