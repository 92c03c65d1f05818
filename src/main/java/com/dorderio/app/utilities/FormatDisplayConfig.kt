/*
 * Turns a LayoutFormat into what the UI shows: an icon resource, a title, a full name and an
 * optional short size code. fromLayoutFormat maps the platform to a drawable, builds the full
 * name, and strips pixel dimensions from the name to get the title. Only when no icon matched and
 * the format is not combined does it remove brackets, look for a trailing size code, and use the
 * leftover text as the title. The compiled patterns are built lazily on first use and then shared.
 */
package com.dorderio.app.utilities

import androidx.annotation.DrawableRes
import com.dorderio.app.model.LayoutFormat
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringWithArgs
import java.util.regex.Pattern

/**
 * Display configuration for a format
 */
data class FormatDisplayConfig(
    @param:DrawableRes val iconId: Int,
    val title: String,
    val fullName: String,
    val shortName: String?
) {
    companion object {
        /**
         * If the size pattern captures a code in this set, shortName is null and medium stays
         * null, so the leftover text does not replace the title.
         */
        private val SKIPPED_CODES = setOf("ID", "CD", "CV", "FB")
        const val PAPEL_CARTA = "Papel Carta"
        const val SIZE_PREFIXES = "Lettre|lettre|Huruf|huruf|Format|format|Formato|formato|Tamanho|tamanho|Tamaño|tamaño|Размера?|размера?|Standard?i?|standard?i?|Estándar|estándar|Norme|norme|стандарт|Taille|taille|Ukuran|Επιστολή|μέγεθος|Μέγεθος|padrão dos|dos|Carta dels|dels|Dopis|dopis|Surat|List do|list do|Thư|thư|thước|จดหมาย|ขนาด|ng|Velikost|velikost|Saiz|Rozmiar"
        const val SIZE_SUFFIXES = "Letter|Size|brief|-?Brief|-?Größe|-?Standard|-?standard?i?|Standardı|standardı|のレター|サイズ|편지|尺寸|brev|Mektubu|maat|storlek|boyutu"
        
        /**
         * Each pattern is compiled once, on the first call of its get function; Kotlin's default
         * lazy synchronizes that first computation.
         */
        private val formatSizePatternLazy = lazy {
            createSizePattern()
        }
        private val bracketsLazy = lazy {
            createBracketsRegex()
        }
        
        private val countryRegexLazy = lazy {
            createCountryRegex()
        }
        
        private val dimensionPatternLazy = lazy {
            createDimensionPattern()
        }
        
        private fun createSizePattern(): Pattern {
            // Group 1 is an uppercase letter followed by one or two uppercase letters or digits.
            // It may have a listed word before it and a listed word and a comma after it, and the
            // match must reach the end of the text. For example, "Flyer A4" matches " A4" and
            // group 1 is "A4".
            return Pattern.compile(
                " ?\\b(?:Lettre|lettre|Huruf|huruf|Format|format|Formato|formato|Tamanho|tamanho|Tamaño|tamaño|Размера?|размера?|Standard?i?|standard?i?|Estándar|estándar|Norme|norme|стандарт|Taille|taille|Ukuran|Επιστολή|μέγεθος|Μέγεθος|padrão dos|dos|Carta dels|dels|Dopis|dopis|Surat|List do|list do|Thư|thư|thước|จดหมาย|ขนาด|ng|Velikost|velikost|Saiz|Rozmiar)? ?([A-Z\\p{Lu}][A-Z0-9\\p{Lu}\\p{Digit}]{1,2}) ?(?:Letter|Size|brief|-?Brief|-?Größe|-?Standard|-?standard?i?|Standardı|standardı|のレター|サイズ|편지|尺寸|brev|Mektubu|maat|storlek|boyutu)?,?$ ?"
            )
        }

        /**
         * Create from LayoutFormat
         */
        fun fromLayoutFormat(format: LayoutFormat): FormatDisplayConfig {
            // 0 means no icon, and it is the condition that enables the size-code parsing and the
            // medium title below.
            val iconId = when (format.platform) {
                "gp" -> R.drawable.source_google_monochromatic
                "be" -> R.drawable.source_behance
                "ig" -> R.drawable.source_instagram
                "tw" -> R.drawable.source_twitter
                "yt" -> R.drawable.source_youtube
                "zm" -> R.drawable.source_zoom
                "vi" -> R.drawable.source_vimeo
                "li" -> R.drawable.source_linkedin
                "sc" -> R.drawable.source_soundcloud
                "igs" -> R.drawable.source_instagram_stories
                "pin" -> R.drawable.source_pinterest
                "snp" -> R.drawable.source_snapchat
                "tum" -> R.drawable.source_tumblr
                "twc" -> R.drawable.source_twitch
                "etsy" -> R.drawable.source_etsy
                "ytt" -> R.drawable.source_youtube
                else -> 0
            }

            val label = format.description.orEmpty()
            val name = format.name.orEmpty()
            // Combined formats keep desc as their title and never get a short name.
            val isCombined = format.key.endsWith("_ALL_FORMATS")
            // With both a description and a name, the full name is the s1_s2_in_brackets string
            // filled with both. With only a description, it is the description. Otherwise, and
            // always for combined formats, it is the name.
            val desc = if (!isCombined && label.isNotEmpty())
                if (name.isEmpty()) label
                else getStringWithArgs(R.string.s1_s2_in_brackets, name, label)
            else name
            val title = if (isCombined) desc
            else getDimensionPattern().matcher(name).replaceAll("").trim().replace(PAPEL_CARTA, "US")
            var medium: String? = null
            val dimension: String? =
                if (iconId == 0 && !isCombined) {
                    // Brackets are removed first so that a code written as "(A4)" can still match
                    // at the end.
                    val noBrackets = title.replace(getBracketsRegex(), "")
                    val matcher = getSizePattern().matcher(noBrackets)
                    val pixelResult = if (matcher.find()) matcher.group(1) else null
                    
                    // Ignored codes give no short name
                    if (pixelResult in SKIPPED_CODES) {
                        null
                    } else {
                        // Clean the remaining text
                        if (pixelResult != null) {
                            // The whole captured code must match the country regex, for example
                            // "USA", and the short name then becomes "US".
                            val isCountryCode = getCountryRegex().matches(pixelResult)
                            // replaceFirst resets the matcher and removes the first match, so
                            // "Flyer A4" leaves "Flyer" as medium. If nothing is left, the
                            // description is used instead.
                            val remaining = matcher.replaceFirst("")
                            medium = remaining.ifEmpty { label }
                            if (isCountryCode) "US" else pixelResult
                        } else null
                    }
                } else null

            // medium is set only when a non-skipped code was found. Other formats keep the
            // stripped title, or the description if that title is empty.
            return FormatDisplayConfig(
                iconId = iconId,
                title = if (iconId == 0 && medium != null) medium else title.takeIf { it.isNotEmpty() } ?: label,
                fullName = desc,
                shortName = dimension
            )
        }

        fun getSizePattern(): Pattern {
            return formatSizePatternLazy.value
        }

        fun getDimensionPattern(): Pattern {
            return dimensionPatternLazy.value
        }

        fun getBracketsRegex(): Regex {
            return bracketsLazy.value
        }

        fun getCountryRegex(): Regex {
            return countryRegexLazy.value
        }

        /**
         * Creates the brackets regex.
         * Used to strip parentheses.
         *
         * @return Regex for matching brackets
         */
        fun createBracketsRegex(): Regex {
            return "[()（）]".toRegex()
        }

        /**
         * Creates the dimension pattern.
         * Used to strip pixel dimensions from the format name.
         *
         * @return Pattern for matching dimensions
         */
        fun createDimensionPattern(): Pattern {
            // Only a lowercase x with no spaces counts, so "1080 x 1920" is not removed.
            return Pattern.compile("\\d+x\\d+")
        }

        /**
         * Creates the country regex.
         * Used to recognise a country code as the short name.
         *
         * @return Regex for matching countries
         */
        fun createCountryRegex(): Regex {
            return "(USA|EUA|VS|AS|ΗΠΑ|США|ABD|米国|美国|美國|미국|Hoa Kỳ|ของสหรัฐฯ)".toRegex()
        }
    }
}
