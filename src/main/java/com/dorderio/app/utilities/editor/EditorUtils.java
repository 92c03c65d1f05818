/*
 * Declares an empty, final utility holder with no fields or methods.
 */
package com.dorderio.app.utilities.editor;

public final class EditorUtils {}
