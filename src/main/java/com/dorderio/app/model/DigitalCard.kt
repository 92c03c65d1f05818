/*
 * Holds a digital card's layout settings and a list of typed items, and exposes each contact
 * detail as a getter that looks up the first item of a matching CardItemType. Every such getter
 * goes through findItemValue, so a null items list gives null from all of them. displayName builds
 * a formatted full name from several name items, and accreditations parses a JSON string array
 * held in one item using the shared gson instance. Parcelable support writes the fields in a fixed
 * order, with presence flags for the nullable booleans and the item list, and CREATOR must read
 * them back in exactly that order.
 */
package com.dorderio.app.model

import android.os.Parcel
import android.os.Parcelable
import com.dorderio.core.base.gson
import com.google.android.gms.common.annotation.KeepName

/**
 * Every constructor parameter has a default, so a card can be built from only the fields at hand.
 */
data class DigitalCard(
    @field:KeepName val id: String = "",
    @field:KeepName val slug: String? = null,
    @field:KeepName val layoutId: Int = 0,
    @field:KeepName val accentColor: String? = null,
    @field:KeepName val logoUrl: String? = null,
    @field:KeepName val profilePicUrl: String? = null,
    @field:KeepName val coverImageUrl: String? = null,
    @field:KeepName val addLogoQr: Boolean? = false,
    @field:KeepName val addWhereMet: Boolean? = false,
    @field:KeepName val version: Int = 1,
    @field:KeepName val items: List<CardItemDTO>? = emptyList()
) : Parcelable {

    val accreditations: List<String>?
        get() = findItemValue(CardItemType.ACCREDITATIONS)
            ?.let {
                // The payload must be a JSON string array, e.g. ["CPA","MBA"] becomes
                // listOf("CPA","MBA"); malformed JSON is caught and yields null, and a null parse
                // result also yields null.
                try {
                    gson.fromJson(it, Array<String>::class.java)?.asList()
                } catch (e: Exception) {
                    null
                }
            }

    val department: String?
        get() = findItemValue(CardItemType.DEPARTMENT)

    val discord: String?
        get() = findItemValue(CardItemType.DISCORD)

    val displayName: String
        get() {
            // Skips types with no item or a blank value; quoted wraps the value in double quotes,
            // surrounded wraps it in parentheses, and quoting is applied before parentheses when
            // both are set.
            fun appendFormattedField(
                list: MutableList<String>,
                type: CardItemType,
                quoted: Boolean = false,
                surrounded: Boolean = false
            ) {
                findItemValue(type)
                    ?.takeIf { it.isNotBlank() }
                    ?.let {
                        var res = it
                        if (quoted) res = "\"$res\""
                        if (surrounded) res = "($res)"
                        list.add(res)
                    }
            }

            // The call order fixes the output order, e.g. PREFIX "Dr.", FIRST_NAME "Ana",
            // PREFERRED_NAME "Annie", SURNAME "Ruiz" and PRONOUNS "she/her" give: Dr. Ana "Annie"
            // Ruiz (she/her).
            val sb = mutableListOf<String>()
            appendFormattedField(sb, CardItemType.PREFIX)
            appendFormattedField(sb, CardItemType.FIRST_NAME)
            appendFormattedField(sb, CardItemType.PREFERRED_NAME, quoted = true)
            appendFormattedField(sb, CardItemType.MIDDLE_NAME)
            appendFormattedField(sb, CardItemType.SURNAME)
            appendFormattedField(sb, CardItemType.SUFFIX)
            appendFormattedField(sb, CardItemType.MAIDEN_NAME, surrounded = true)
            appendFormattedField(sb, CardItemType.PRONOUNS, surrounded = true)
            // When every name item is missing or blank the list is empty, so the placeholder text
            // is returned instead.
            return sb
                .joinToString(" ")
                .ifEmpty { "(No name)" }
        }

    val email: String?
        get() = findItemValue(CardItemType.EMAIL)

    val facebook: String?
        get() = findItemValue(CardItemType.FACEBOOK)

    val firstName: String?
        get() = findItemValue(CardItemType.FIRST_NAME)

    val github: String?
        get() = findItemValue(CardItemType.GITHUB)

    val headline: String?
        get() = findItemValue(CardItemType.HEADLINE)

    val instagram: String?
        get() = findItemValue(CardItemType.INSTAGRAM)

    val jobTitle: String?
        get() = findItemValue(CardItemType.JOB_TITLE)

    val link: String?
        get() = findItemValue(CardItemType.LINK)

    val linkedin: String?
        get() = findItemValue(CardItemType.LINKEDIN)

    val maidenName: String?
        get() = findItemValue(CardItemType.MAIDEN_NAME)

    val middleName: String?
        get() = findItemValue(CardItemType.MIDDLE_NAME)

    val paypal: String?
        get() = findItemValue(CardItemType.PAYPAL)

    val phone: String?
        get() = findItemValue(CardItemType.PHONE)

    val pinterest: String?
        get() = findItemValue(CardItemType.PINTEREST)

    val preferredName: String?
        get() = findItemValue(CardItemType.PREFERRED_NAME)

    val prefix: String?
        get() = findItemValue(CardItemType.PREFIX)

    val pronouns: String?
        get() = findItemValue(CardItemType.PRONOUNS)

    val signal: String?
        get() = findItemValue(CardItemType.SIGNAL)

    val snapchat: String?
        get() = findItemValue(CardItemType.SNAPCHAT)

    val stackoverflow: String?
        get() = findItemValue(CardItemType.STACKOVERFLOW)

    val suffix: String?
        get() = findItemValue(CardItemType.SUFFIX)

    val surname: String?
        get() = findItemValue(CardItemType.SURNAME)

    val telegram: String?
        get() = findItemValue(CardItemType.TELEGRAM)

    val threads: String?
        get() = findItemValue(CardItemType.THREADS)

    val tiktok: String?
        get() = findItemValue(CardItemType.TIKTOK)

    val twitch: String?
        get() = findItemValue(CardItemType.TWITCH)

    val venmo: String?
        get() = findItemValue(CardItemType.VENMO)

    val whatsapp: String?
        get() = findItemValue(CardItemType.WHATSAPP)

    val x: String?
        get() = findItemValue(CardItemType.X)

    val yelp: String?
        get() = findItemValue(CardItemType.YELP)

    val youtube: String?
        get() = findItemValue(CardItemType.YOUTUBE)

    val calendly: String?
        get() = findItemValue(CardItemType.CALENDLY)

    val cashapp: String?
        get() = findItemValue(CardItemType.CASHAPP)

    val company: String?
        get() = findItemValue(CardItemType.COMPANY)

    val companyWebsite: String?
        get() = findItemValue(CardItemType.COMPANY_WEBSITE)

    val address: String?
        get() = findItemValue(CardItemType.ADDRESS)

    /**
     * Returns null when slug is null; idUrl below, by contrast, always builds a URL from id.
     */
    val slugUrl: String?
        get() = slug?.let { "https://cardlink.example/$it" }

    val idUrl: String
        get() = "https://cardlink.example/$id"

    /**
     * The first item with a matching type wins and later duplicates are ignored; a null items list
     * or no match returns null.
     */
    fun findItemValue(type: CardItemType): String? =
        items?.firstOrNull { it.type == type }?.payload

    /**
     * No file descriptors are written, so the content flags are zero.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order here is the wire format and must stay in step with CREATOR.createFromParcel.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(slug)
        dest.writeInt(layoutId)
        dest.writeString(accentColor)
        dest.writeString(logoUrl)
        dest.writeString(profilePicUrl)
        dest.writeString(coverImageUrl)
        // A nullable Boolean is encoded as a presence flag followed by the value: null writes 0,
        // true writes 1 then 1, false writes 1 then 0.
        if (addLogoQr == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(if (addLogoQr) 1 else 0)
        }
        if (addWhereMet == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(if (addWhereMet) 1 else 0)
        }
        dest.writeInt(version)
        // The list is written as a presence flag, then its size, then each item through its own
        // writeToParcel.
        if (items == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(items.size)
            for (i in items) {
                i.writeToParcel(dest, flags)
            }
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<DigitalCard> {
            override fun createFromParcel(parcel: Parcel): DigitalCard {
                // Reads follow the exact sequence of writeToParcel; reordering either side would
                // misalign every later field.
                val id = parcel.readString()
                val slug = parcel.readString()
                val layoutId = parcel.readInt()
                val accentColor = parcel.readString()
                val logoUrl = parcel.readString()
                val profilePicUrl = parcel.readString()
                val coverImageUrl = parcel.readString()
                val hasAddLogoQr = parcel.readInt()
                // A zero flag means null was written, so no value int is read for it.
                val addLogoQr = if (hasAddLogoQr == 0) null else parcel.readInt() != 0
                val hasAddWhereMet = parcel.readInt()
                val addWhereMet = if (hasAddWhereMet == 0) null else parcel.readInt() != 0
                val version = parcel.readInt()
                val hasItems = parcel.readInt()
                // A null list comes back as null, while an empty list comes back as an empty
                // ArrayList, because its flag is 1 and its size is 0.
                val items = if (hasItems == 0) null else ArrayList<CardItemDTO>().apply {
                    val size = parcel.readInt()
                    for (i in 0..<size) add(CardItemDTO.CREATOR.createFromParcel(parcel))
                }
                // id was written from a non-null String, so readString returns it non-null here.
                return DigitalCard(
                    id!!, slug, layoutId, accentColor, logoUrl, profilePicUrl, coverImageUrl,
                    addLogoQr, addWhereMet, version, items
                )
            }

            // Returns an array of nulls of the requested size, as Parcelable.Creator requires.
            override fun newArray(size: Int): Array<DigitalCard?> =
                arrayOfNulls(size)
        }
    }
}
