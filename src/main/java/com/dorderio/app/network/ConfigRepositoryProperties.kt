/*
 * Holds three Long settings: one fetch interval and two maximum ages.
 */
package com.dorderio.app.network

data class ConfigRepositoryProperties(
    val fetchInterval: Long,
    val maxAge: Long,
    val maxSensitiveAge: Long
)
