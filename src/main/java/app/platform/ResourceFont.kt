/*
 * Describes one bundled font by resource id, numeric weight and italic flag.
 */
package app.platform

data class ResourceFont(val resId: Int, val weight: Int, val italic: Boolean)
