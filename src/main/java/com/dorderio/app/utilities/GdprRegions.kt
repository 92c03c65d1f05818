package com.dorderio.app.utilities

/**
 * Where the GDPR (or its UK and Swiss equivalents) may apply: the EU and EEA member states, the
 * United Kingdom and Switzerland, by ISO country code and by their IANA time zone ids (including
 * the overseas regions that belong to the EU).
 */
object GdprRegions {

    /** Upper-case ISO 3166-1 alpha-2 codes, as normalizeCode gives them. */
    val countryCodes: Set<String> = setOf(
        // EU
        "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT",
        "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
        // Greece as the EU writes it
        "EL",
        // EU outermost regions with their own codes
        "GF", "GP", "MQ", "RE", "YT", "MF",
        // EEA
        "IS", "LI", "NO",
        // United Kingdom and Switzerland
        "GB", "UK", "CH"
    )

    val timeZoneIds: Set<String> = setOf(
        "Europe/Vienna", "Europe/Brussels", "Europe/Sofia", "Europe/Zagreb", "Asia/Nicosia",
        "Asia/Famagusta", "Europe/Nicosia", "Europe/Prague", "Europe/Copenhagen", "Europe/Tallinn",
        "Europe/Helsinki", "Europe/Mariehamn", "Europe/Paris", "Europe/Berlin", "Europe/Busingen",
        "Europe/Athens", "Europe/Budapest", "Europe/Dublin", "Europe/Rome", "Europe/Riga",
        "Europe/Vilnius", "Europe/Luxembourg", "Europe/Malta", "Europe/Amsterdam", "Europe/Warsaw",
        "Europe/Lisbon", "Atlantic/Azores", "Atlantic/Madeira", "Europe/Bucharest",
        "Europe/Bratislava", "Europe/Ljubljana", "Europe/Madrid", "Africa/Ceuta",
        "Atlantic/Canary", "Europe/Stockholm",
        "America/Cayenne", "America/Guadeloupe", "America/Martinique", "Indian/Reunion",
        "Indian/Mayotte", "America/Marigot",
        "Atlantic/Reykjavik", "Europe/Vaduz", "Europe/Oslo", "Arctic/Longyearbyen",
        "Europe/London", "Europe/Belfast", "Europe/Zurich",
        // Legacy aliases still reported by some devices
        "Eire", "GB", "GB-Eire", "Poland", "Portugal", "CET", "EET", "MET", "WET"
    )
}
