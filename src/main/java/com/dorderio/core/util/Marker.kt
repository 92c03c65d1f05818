/*
 * Declares an empty interface that types implement only to carry the tag.
 */
package com.dorderio.core.util

interface Marker
