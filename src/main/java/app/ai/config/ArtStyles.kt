/*
 * Holds a fixed, ordered list of ten ArtStyle entries, each pairing a distinct string id, a .webp
 * image file name and a string resource for its display name.
 */
package app.ai.config

import app.resources.Res
import app.resources.animeResource
import app.resources.cartoonIcon
import app.resources.getIllustrationResource
import app.resources.getNeonGenerateResource
import app.resources.getStreetArt
import app.resources.minimalLineArt
import app.resources.photorealistic
import app.resources.popArtResource
import app.resources.splatterPaintOf
import app.resources.threeDimensionalStyle

object ArtStyles {
    /**
     * The list is built once, on first access to the object, and keeps this order; image names
     * can't be derived from ids, since "three_dimensional" maps to ai-style-3d.webp and
     * "minimal_line_art" to ai-style-min_line_art.webp.
     */
    val styles = listOf(
        ArtStyle("photorealistic", "ai-style-photorealistic.webp", Res.string.photorealistic()),
        ArtStyle("three_dimensional", "ai-style-3d.webp", Res.string.threeDimensionalStyle()),
        ArtStyle("anime", "ai-style-anime.webp", Res.string.animeResource()),
        ArtStyle("illustration", "ai-style-illustration.webp", Res.string.getIllustrationResource()),
        ArtStyle("neon", "ai-style-neon.webp", Res.string.getNeonGenerateResource()),
        ArtStyle("cartoon", "ai-style-cartoon.webp", Res.string.cartoonIcon()),
        ArtStyle("pop_art", "ai-style-pop_art.webp", Res.string.popArtResource()),
        ArtStyle("street_art", "ai-style-street_art.webp", Res.string.getStreetArt()),
        ArtStyle("splatter_paint", "ai-style-splatter_paint.webp", Res.string.splatterPaintOf()),
        ArtStyle("minimal_line_art", "ai-style-min_line_art.webp", Res.string.minimalLineArt())
    )
}
