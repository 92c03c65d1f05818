package app.ai.config

import option.StyleOption
import org.jetbrains.compose.resources.StringResource

/**
 * Equality covers id, imgName and name, as for any data class.
 */
data class ArtStyle(
    override val id: String,
    override val imgName: String,
    override val name: StringResource
) : StyleOption {

    // The preview images come from the same place whatever isFluer is.
    override fun baseUrl(isFluer: Boolean) = "https://static.cdn.example/assets/img/"
}
