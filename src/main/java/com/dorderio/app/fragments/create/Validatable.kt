/*
 * Contract for input that can be validated, checked for changes and submitted.
 */
package com.dorderio.app.fragments.create

interface Validatable {
    fun validate()

    fun hasChanges(): Boolean

    fun canSubmit(): Boolean
}
