package com.dorderio.app.model

/**
 * What an automation (creating designs from data) is started from: a single template, a template
 * collection, or the whole workspace.
 */
enum class AutomationType {
    TEMPLATE,
    COLLECTION,
    WORKSPACE
}
