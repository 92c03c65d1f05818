/*
 * Defines an exception that carries only a message and adds no other state.
 */
package com.dorderio.app.utilities

class S3FinalPingException(message: String) : Exception(message)
