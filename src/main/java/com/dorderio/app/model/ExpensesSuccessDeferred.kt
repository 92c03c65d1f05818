/*
 * Returns true for predefined collections; otherwise only when fetchExpenses reports success.
 */
package com.dorderio.app.model

class ExpensesSuccessDeferred(
    private val usePredefinedCollections: Boolean,
    private val repository: FormatsRepository
) {
    suspend fun invoke(): Boolean =
        usePredefinedCollections || repository.fetchExpenses()?.success == true
}
