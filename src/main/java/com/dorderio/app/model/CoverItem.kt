/*
 * Holds a cover's id, name and cover URL, all mutable.
 */
package com.dorderio.app.model

class CoverItem(
        var id: String,
        var name: String,
        var coverUrl: String
)
