package com.dorderio.core.util

/*
 * Roles a screen declares by implementing these interfaces; the app checks for them, and they hold no members.
 */

/** Marks a screen component. */
interface UiComponent

/** Marks a tagged screen. */
interface Tagged

/** Marks a screen that handles the results of its permission requests. */
interface PermissionResultHandler
