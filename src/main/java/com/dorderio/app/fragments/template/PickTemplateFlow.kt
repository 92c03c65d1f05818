package com.dorderio.app.fragments.template

/**
 * Why a template is being picked: to create a new design, or, for a design being edited, to add a
 * page or change the template of a page. The EDITOR_ values are the same flows started from
 * inside the editor rather than from the page order screen.
 *
 * Passed between screens as the Serializable argument "argPickTemplateFlowType".
 */
enum class PickTemplateFlow {
    CREATE,
    ADD_PAGE,
    CHANGE_TEMPLATE,
    EDITOR_ADD_PAGE,
    EDITOR_CHANGE_TEMPLATE
}
