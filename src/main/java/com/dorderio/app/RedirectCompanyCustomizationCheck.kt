/*
 * Returns true when no industry's subDomain equals the given workspace; it is called like a
 * function.
 */
package com.dorderio.app

import com.dorderio.app.model.Industry

class RedirectCompanyCustomizationCheck(
    private val industries: List<Industry>,
    private val workspace: String
) {
    operator fun invoke(): Boolean {
        return industries.none { it.subDomain == workspace }
    }
}
