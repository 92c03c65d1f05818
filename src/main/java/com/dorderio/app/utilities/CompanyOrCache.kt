/*
 * Resolves a Long company id to a Company through findCompany, possibly null.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.Company

val Long.companyOrCache: Company? get() = findCompany(this)
