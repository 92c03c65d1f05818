/*
 * Declares a final class with no fields, methods or declared constructors.
 */
package com.dorderio.app.fragments.editor;

public final class EmptyPlaceholder {
}
