/*
 * Returns the first cached project, across all key groups, whose title matches name ignoring case.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.Cache
import com.dorderio.app.model.Project

fun findImportedPdfByTitle(name: String): Project? =
    Cache.projectsByKey.values.asSequence().flatten().firstOrNull { it.title.equals(name, true) }
