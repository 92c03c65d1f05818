package app.ai.config

/**
 * 1792x1024 reduces exactly to 7:4, so size and ratio fields agree.
 */
object OptionCatalog {
    /**
     * Square, landscape and portrait sizes.
     */
    val aspectRatios = listOf(
        AspectRatio(1024, 1024, 1, 1),
        AspectRatio(1792, 1024, 7, 4),
        AspectRatio(1024, 1792, 4, 7)
    )
}
