/*
 * Final class with no fields, methods or behavior of its own.
 */
package com.dorderio.app.widget;

public final class EmptyWidgetPlaceholder {
}
