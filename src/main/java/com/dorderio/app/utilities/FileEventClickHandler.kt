/*
 * Suspend handler over a Long id whose invoke body does no work.
 */
package com.dorderio.app.utilities

class FileEventClickHandler : suspend (Long) -> Unit {
    override suspend fun invoke(id: Long) {
    }
}
