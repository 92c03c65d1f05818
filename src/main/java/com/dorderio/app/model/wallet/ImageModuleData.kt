/*
 * Holds one required image together with a string identifier.
 */
package com.dorderio.app.model.wallet

data class ImageModuleData(
    val mainImage: Image,
    val id: String
)
