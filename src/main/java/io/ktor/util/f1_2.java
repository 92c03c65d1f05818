/*
 * Declares an empty final class with no members beyond its default constructor.
 */
package io.ktor.util;

public final class f1_2 {}
