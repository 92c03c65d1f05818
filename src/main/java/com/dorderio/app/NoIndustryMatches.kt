/*
 * Returns true when no industry's subDomain equals the workspace string, which includes an empty
 * list.
 */
package com.dorderio.app

import com.dorderio.app.model.Industry

fun noIndustryMatches(
    industries: List<Industry>,
    workspace: String
): Boolean =
    industries.none {
        it.subDomain == workspace
    }
