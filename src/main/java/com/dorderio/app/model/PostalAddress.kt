package com.dorderio.app.model

import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringWithArgs
import java.util.regex.Pattern

data class PostalAddress(
    val id: String,

    /**
     * The address as it should be presented to the end user.
     *
     * consists of any combination of:
     *
     * · unit number,
     *
     * · street number,
     *
     * · street address,
     *
     * · city or district,
     *
     * · state,
     *
     * · postcode,
     *
     * · and country
     */
    val formattedAddress: String,

    /**
     * The ISO 3166-1 alpha-2 code of the country in which this address is located. e.g. US
     */
    val country: String? = null,

    /**
     * The name of the administrative area in which the country or city is located.
     * e.g. New South Wales
     */
    val state: String? = null,

    /**
     * The name of the administrative area in which the suburb or city is located.
     */
    val county: String? = null,

    /**
     * The postcode in which this address is located. e.g. 6008
     */
    val postcode: String? = null,

    /**
     * The name of the city in which this address is located. e.g. Sydney
     */
    val city: String? = null,

    /**
     * The district in which this address is located, e.g. Parkville
     */
    val district: String? = null,

    /**
     * The name of the public street on which this address is located. Doesn't include the house
     * (e.g. 231B) or unit number (e.g. Unit 5C)
     */
    val street: String? = null,

    /**
     * The local street address of this address formatted with both house and unit number if available.
     */
    val streetAddress: String? = findStreetLine(formattedAddress, street)
) {
    companion object {
        /**
         * Returns null when no street is given or the street text does not occur in the formatted
         * address.
         */
        fun findStreetLine(formattedAddress: String, street: String?): String? {
            if (street == null)
                return null

            // Formatting the enumeration with an empty argument leaves only the separator text the
            // locale puts between list items.
            val enumeration = getStringWithArgs(R.string.syntax_enumeration, "")
            // First non-blank character of the separator, falling back to its first character or a comma
            val comma = enumeration.trim().let {
                if (it.isNotEmpty())
                    it[0]
                else
                    enumeration.getOrNull(0) ?: ','
            }

            // The separator is inserted into the regex unquoted, so any regex metacharacters in
            // the localized string take effect; only the street name is quoted. Group 2 is the run
            // of non-separator characters around the street, e.g. "Unit 5C, 231B George St,
            // Sydney" with street "George St" yields " 231B George St".
            val streetPosition = Pattern.compile("($enumeration)?([^$comma]*${Pattern.quote(street)}[^$comma]*)($enumeration)?")
                .matcher(formattedAddress)

            return if (streetPosition.find())
                streetPosition.group(2)
            else
                null
        }
    }

    /**
     * Covers the same fields as equals, so equal addresses always share a hash code.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + formattedAddress.hashCode()
        result = 31 * result + (country?.hashCode() ?: 0)
        result = 31 * result + (state?.hashCode() ?: 0)
        result = 31 * result + (county?.hashCode() ?: 0)
        result = 31 * result + (postcode?.hashCode() ?: 0)
        result = 31 * result + (city?.hashCode() ?: 0)
        result = 31 * result + (district?.hashCode() ?: 0)
        result = 31 * result + (street?.hashCode() ?: 0)
        result = 31 * result + (streetAddress?.hashCode() ?: 0)
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PostalAddress) return false

        if (id != other.id) return false
        if (formattedAddress != other.formattedAddress) return false
        if (country != other.country) return false
        if (state != other.state) return false
        if (county != other.county) return false
        if (postcode != other.postcode) return false
        if (city != other.city) return false
        if (district != other.district) return false
        if (street != other.street) return false
        if (streetAddress != other.streetAddress) return false

        return true
    }

    override fun toString() =
        buildString {
            streetAddress?.let {
                append(it)
            }

            // District is used only when it actually appears in the formatted address; otherwise
            // city stands in for it.
            if (district != null && formattedAddress.contains(district)) {
                append(
                    if (length > 0)
                        getStringWithArgs(R.string.syntax_enumeration, district)
                    else
                        district
                )
            } else {
                city?.let {
                    append(
                        if (length > 0)
                            getStringWithArgs(R.string.syntax_enumeration, city)
                        else
                            city
                    )
                }
            }

            // County takes precedence over state, so at most one of them is printed.
            if (county != null) {
                append(
                    if (length > 0)
                        getStringWithArgs(R.string.syntax_enumeration, county)
                    else
                        county
                )
            } else {
                state?.let {
                    append(
                        if (length > 0)
                            getStringWithArgs(R.string.syntax_enumeration, state)
                        else
                            state
                    )
                }
            }

            // Postcode is joined with a plain space rather than the list separator, e.g. "Sydney,
            // New South Wales 2000".
            postcode?.let {
                if (length > 0)
                    append(' ')

                append(it)
            }
        }
}
