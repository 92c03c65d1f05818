/*
 * Declares an empty final class that holds no fields or methods.
 */
package com.dorderio.app;

public final class AppComponentsHolder {
}
