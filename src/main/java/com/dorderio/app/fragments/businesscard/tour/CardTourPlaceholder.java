/*
 * Declares an empty final class that has no fields, methods or behavior.
 */
package com.dorderio.app.fragments.businesscard.tour;

public final class CardTourPlaceholder {
}
