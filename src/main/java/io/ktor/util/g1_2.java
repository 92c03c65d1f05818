/*
 * Builds and returns, without throwing, an InvalidPathException that carries the given path and
 * reason.
 */
package io.ktor.util;

import java.nio.file.InvalidPathException;

public final class g1_2 {
    public static java.nio.file.InvalidPathException a(final String path, final String reason) {
        return new java.nio.file.InvalidPathException(path, reason);
    }
}
