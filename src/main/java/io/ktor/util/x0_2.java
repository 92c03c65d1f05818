/*
 * Declares one static method, a, which does nothing when called.
 */
package io.ktor.util;

public final class x0_2 {
    public static void a() {}
}
