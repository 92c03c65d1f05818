/*
 * Declares a marker interface with no members for types to implement.
 */
package com.dorderio.core.util

interface EmptyMarker
