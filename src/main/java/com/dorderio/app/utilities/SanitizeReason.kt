/*
 * Turns free-text reasons into lowercase tokens of letters, digits and underscores.
 */
package com.dorderio.app.utilities

import com.dorderio.core.util.toLowerCaseLocaleIndependent

/**
 * Spaces become underscores before other characters are removed: "Bad PDF!" gives "bad_pdf".
 */
fun String.sanitizeReason() = toLowerCaseLocaleIndependent().replace(' ', '_').replace(Regex("[^_a-z0-9]+"), "")
