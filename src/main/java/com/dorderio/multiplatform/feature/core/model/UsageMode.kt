package com.dorderio.multiplatform.feature.core.model

/**
 * What the user does with a generated image: use it in a design as it is, use it with its
 * background removed, or download it.
 */
enum class UsageMode {
    NORMAL,
    REMOVE_BACKGROUND,
    DOWNLOAD
}
