/*
 * Pairs an item's thumb file with whether it exists right now.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.EditorElement

private fun thumbFileAndExists(item: EditorElement) = item.thumbFile.run { this to exists() }
