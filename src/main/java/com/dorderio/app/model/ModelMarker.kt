/*
 * Declares an empty marker interface with no members.
 */
package com.dorderio.app.model

interface ModelMarker
