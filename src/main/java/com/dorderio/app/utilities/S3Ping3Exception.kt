/*
 * Provides an exception subclass whose sole content is the passed message.
 */
package com.dorderio.app.utilities

class S3Ping3Exception(message: String) : Exception(message)
