/*
 * Declares a message-only exception type with no extra fields or behavior.
 */
package com.dorderio.app.utilities

class S3Ping2Exception(message: String) : Exception(message)
