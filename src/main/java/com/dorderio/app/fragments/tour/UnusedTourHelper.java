/*
 * Declares an empty final class with no fields or methods.
 */
package com.dorderio.app.fragments.tour;

public final class UnusedTourHelper {
}
