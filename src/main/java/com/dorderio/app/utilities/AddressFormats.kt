package com.dorderio.app.utilities

/**
 * Per-country address rules checked by the print order address form. Countries are keyed by
 * their ISO 3166 alpha-2 code, and by the alpha-3 code for the ones the app stores that way.
 */
object AddressFormats {

    /** Countries whose postal addresses need a state, province or prefecture. */
    val countriesRequiringState: Set<String> = setOf(
        "US", "CA", "AU", "BR", "MX", "IN", "JP", "CN", "IT", "AR", "MY",
        "USA", "CAN", "AUS", "BRA", "MEX", "IND", "JPN", "CHN", "ITA", "ARG", "MYS"
    )

    /** The whole postcode must match; countries without an entry accept any postcode. */
    val postcodePatterns: Map<String, Regex> = buildMap {
        fun country(alpha2: String, alpha3: String, pattern: String) {
            val regex = Regex(pattern, RegexOption.IGNORE_CASE)
            put(alpha2, regex)
            put(alpha3, regex)
        }

        country("US", "USA", """\d{5}(-\d{4})?""")
        country("CA", "CAN", """[A-Z]\d[A-Z] ?\d[A-Z]\d""")
        country("GB", "GBR", """[A-Z]{1,2}\d[A-Z\d]? ?\d[A-Z]{2}""")
        country("DE", "DEU", """\d{5}""")
        country("FR", "FRA", """\d{5}""")
        country("IT", "ITA", """\d{5}""")
        country("ES", "ESP", """\d{5}""")
        country("NL", "NLD", """\d{4} ?[A-Z]{2}""")
        country("BE", "BEL", """\d{4}""")
        country("AT", "AUT", """\d{4}""")
        country("CH", "CHE", """\d{4}""")
        country("DK", "DNK", """\d{4}""")
        country("NO", "NOR", """\d{4}""")
        country("SE", "SWE", """\d{3} ?\d{2}""")
        country("PL", "POL", """\d{2}-\d{3}""")
        country("PT", "PRT", """\d{4}-\d{3}""")
        country("AU", "AUS", """\d{4}""")
        country("BR", "BRA", """\d{5}-?\d{3}""")
        country("MX", "MEX", """\d{5}""")
        country("IN", "IND", """\d{6}""")
        country("JP", "JPN", """\d{3}-?\d{4}""")
        country("CN", "CHN", """\d{6}""")
    }
}
