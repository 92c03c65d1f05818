package com.dorderio.app.model

/**
 * The user's profile details that fill texts in designs and the brand kit's "fields" list. [key]
 * is the detail type of the profile ("first_name", …). The address line 1 is a group whose other
 * address parts are offered along with it.
 */
enum class BrandKitField(val key: String, private val label: String, private val parent: String? = null) {
    FIRST_NAME("first_name", "First name"),
    LAST_NAME("last_name", "Last name"),
    EMAIL("email", "E-mail"),
    PHONE("phone", "Phone"),
    COMPANY("company_name", "Company"),
    ABOUT_ME("about_me", "About me"),
    ADDRESS_LINE_1("address_line_1", "Address"),
    ADDRESS_LINE_2("address_line_2", "Address line 2", "address_line_1"),
    CITY("city", "City", "address_line_1"),
    STATE("state", "State", "address_line_1"),
    POSTCODE("postcode", "Postcode", "address_line_1");

    /** The detail type in the profile's details. */
    val fieldName: String
        get() = key

    fun title(): String = label

    /** Key of the group field this one belongs to; null for top-level fields. */
    fun parentKey(): String? = parent

    fun children(): List<BrandKitField> = entries.filter { it.parent == key }

    /** The group field this one is listed under in the brand kit's fields; null for top-level fields. */
    val replacement: BrandKitField?
        get() = parent?.let { p -> entries.firstOrNull { it.key == p } }

    val isGroup: Boolean
        get() = children().isNotEmpty()

    /** Other fields offered in place of this one. */
    val alternatives: List<BrandKitField>
        get() = children()

    /** The user can pick between this field's value and its alternatives. */
    val isSelectable: Boolean
        get() = isGroup

    /** This field's value in the profile [details] (detail type to values), or null. */
    fun resolveValue(details: Map<String, Collection<String>>): String? = details[key]?.firstOrNull()

    fun resolve(details: Map<String, Collection<String>>): String? = resolveValue(details)

    /** This field's value in the signed-in user's profile, or null. */
    fun plainText(): String? = Cache.details?.let(::resolveValue)
}
