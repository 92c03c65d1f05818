/*
 * Final class with no fields or methods, so it carries no state or behavior.
 */
package com.dorderio.app.utilities;

public final class PlaceholderUtilsA {
}
