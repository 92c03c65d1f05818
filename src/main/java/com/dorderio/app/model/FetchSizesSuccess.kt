/*
 * Reduces the standard sizes fetch to its success flag alone.
 */
package com.dorderio.app.model

suspend fun FormatsRepository.fetchSizesSuccess(): Boolean =
    sizeRepository.fetchStandardSizes().success
