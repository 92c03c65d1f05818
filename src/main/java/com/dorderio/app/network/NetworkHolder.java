/*
 * Declares NetworkHolder, a final class with no fields or methods.
 */
package com.dorderio.app.network;

public final class NetworkHolder { }
