package option

import org.jetbrains.compose.resources.StringResource

/** A style the AI generators offer: its id, the name of its preview image and its display name. */
interface StyleOption {
    val id: String
    val imgName: String
    val name: StringResource

    /** Where the preview images ([imgName]) are served from. */
    fun baseUrl(isFluer: Boolean): String
}
