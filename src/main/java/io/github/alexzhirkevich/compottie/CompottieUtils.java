/*
 * Has no members, and its private constructor prevents creating any instance.
 */
package io.github.alexzhirkevich.compottie;

public final class CompottieUtils {

    private CompottieUtils() {

    }
}
