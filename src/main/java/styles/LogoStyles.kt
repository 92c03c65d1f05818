package styles

import app.ai.config.ArtStyle
import app.ai.config.ArtStyles

/** The art styles the logo screen offers: the same catalog for both app variants. */
object LogoStyles {
    val defaultStyles: List<ArtStyle> get() = ArtStyles.styles
    val alternativeStyles: List<ArtStyle> get() = ArtStyles.styles
}
