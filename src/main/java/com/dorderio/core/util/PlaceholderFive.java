/*
 * Declares an empty final class with only a no-argument constructor.
 */
package com.dorderio.core.util;

public final class PlaceholderFive {
    public  PlaceholderFive() {}
}
