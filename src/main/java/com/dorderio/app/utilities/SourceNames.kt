package com.dorderio.app.utilities

/** The label of where an action started, as analytics events name it: spaces become underscores. */
fun String.toSourceName(): String = trim().replace(' ', '_')
