/*
 * Declares an empty final class that has no members and no behaviour.
 */
package com.dorderio.app;

public final class EmptyHolder {}
