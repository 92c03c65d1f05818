/*
 * Offers a two-column picker with two create choices, a new item or a folder, and no title
 * resource.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.CreateFlow

class CreateProjectOptions : CreatePicker() {
    override val titleResId = 0

    override val spanCount: Int
        get() = 2

    override fun getItemsOrNull(): List<CreateFlow> = listOf(
            CreateFlow.CREATE_NEW,
            CreateFlow.ADD_FOLDER
        )
    override val name = "Create Project"
}
