/*
 * Immutable value pairing a last-activity hash code with a to-background flag.
 */
package com.dorderio.app.model

import com.dorderio.core.util.EmptyMarker

data class SessionEnd(val lastActivityHashCode: Int, val toBackground: Boolean) : EmptyMarker
