package com.dorderio.app.fragments.template

import com.dorderio.app.Screen

/** The templates of one format as a plain grid (Screen.GRID_TEMPLATES), which [Templates] lays out by its screen. */
class GridTemplates : Templates() {
    override val screen: Screen = Screen.GRID_TEMPLATES
}
