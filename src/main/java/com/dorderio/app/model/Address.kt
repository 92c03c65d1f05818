/*
 * Holds one postal and contact address that is read from and written to JSON by field name, with a
 * copy made by a JSON round trip through the shared gson instance. Country, first name and last
 * name keep a stored form behind a public property that converts it on read and write. The address
 * can be turned into a request body, a one-line address and a one-line summary, and is flagged as
 * a business from the tax rules for its country.
 */
package com.dorderio.app.model

import com.dorderio.app.ExceptionReportUtils
import com.dorderio.app.utilities.SupportContact
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.base.gson
import com.dorderio.core.util.error
import com.dorderio.core.util.toCountryName
import com.dorderio.core.util.toJsonString
import com.dorderio.core.util.toLowerCaseLocaleIndependent
import com.dorderio.core.util.toUpperCaseLocaleIndependent
import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import org.json.JSONObject
import java.util.concurrent.CancellationException

class Address : Cloneable {
    companion object {
        const val NOT_SET = "not set"
    }

    data class TaxRequirement(
        val forDelivery: Boolean = false,
        val forBilling: Boolean = false,
        val specifyIfBusiness: Boolean = false,
        val stateBasedForIndividual: Boolean = false,
        val stateBasedForBusiness: Boolean = false,
        val stateTaxIdName: String? = null,
        val federalTaxIdName: String? = null,
        val federalTaxIdNameForBusiness: String? = null
    )

    @SerializedName("id")
    var id: Long? = null

    @SerializedName("country")
    private var countryValue: String? = null
    var country: String?
        get() = countryValue?.toCountryName()
        set(value) {
            // Stored lower-cased, so setting "US" keeps "us" and countryCode reads it back as
            // "US".
            countryValue = value?.toLowerCaseLocaleIndependent()
        }

    /** The country's ISO code as stored, in upper case; [country] gives the country's name. */
    var countryCode: String?
        get() = countryValue?.toUpperCaseLocaleIndependent()
        set(value) {
            // Goes through the country setter, so the code is lower-cased in storage like any
            // other country value.
            country = value
        }

    @SerializedName("first_name")
    private var firstNameValue: String? = null
    var firstName: String?
        get() = firstNameValue.takeIf { !it.isNullOrEmpty() && it != NOT_SET }
        set(value) {
            // An empty or null name is stored as NOT_SET and the getter turns NOT_SET back into
            // null, so setting "" later reads as null.
            firstNameValue = if (value.isNullOrEmpty()) NOT_SET else value
        }

    @SerializedName("last_name")
    private var lastNameValue: String? = null
    var lastName: String?
        get() = lastNameValue.takeIf { !it.isNullOrEmpty() && it != NOT_SET }
        set(value) {
            lastNameValue = if (value.isNullOrEmpty()) NOT_SET else value
        }

    @SerializedName("company_name")
    var companyName: String? = null

    @SerializedName("address_line1")
    var addressLine1: String? = null

    @SerializedName("address_line2")
    var addressLine2: String? = null

    @SerializedName("city")
    var city: String? = null

    @SerializedName("state_code")
    var stateCode: String? = null

    @SerializedName("postcode")
    var postcode: String? = null

    /** The address picked in place of this one on the payment screen; kept on the device only. */
    @Transient
    var linkedAddressId: Long? = null

    @SerializedName("email")
    var email: String? = null

    @SerializedName("phone")
    var phone: String? = null

    @SerializedName("federal_tax_id")
    var federalTaxId: String? = null

    @SerializedName("state_tax_id")
    var stateTaxId: String? = null

    @SerializedName("registration_state_code")
    var registrationStateCode: String? = null

    public override fun clone(): Address {
        val json = toJsonString(this)
        val type = object : TypeToken<Address>() {}.type
        val address = try {
            gson.fromJson<Address>(json, type)
        } catch (ex: CancellationException) {
            throw ex
        } catch (ex: Throwable) {
            if (ex is JsonSyntaxException && ex.message?.contains("duplicate key") == true) {
                ExceptionReportUtils.reportException("Duplicate JSON key, falling back to remove duplicates and retry", ex)

                // Parse into a generic tree first, then map the re-serialized tree to an address again
                try {
                    // The JSON is parsed into a generic tree and written out again, and only that
                    // re-serialized text is mapped to an Address.
                    gson.fromJson<Any>(json, object : TypeToken<Any>() {}.type)
                        ?.let { gson.fromJson<Address>(toJsonString(it), type) }
                } catch (retryCancellation: CancellationException) {
                    throw retryCancellation
                } catch (retryEx: Throwable) {
                    error(Exception("$type cannot be deserialized from $json", retryEx))

                    null
                }
            } else {
                error(Exception("$type cannot be deserialized from $json", ex))

                null
            }
        }
        return address!!
    }

    fun toJsonBody(): JSONObject {
        val allFieldsJo = JSONObject(toJsonString(this))
        allFieldsJo.remove("id")
        val moqApiFieldsJo = allFieldsJo

        // The keys are copied into a list first so that removing entries does not change the
        // collection being walked.
        for (key in moqApiFieldsJo.keys().asSequence().toList()) {
            // A key whose value reads as "" is dropped, so "company_name": "" is left out; a
            // missing key yields "-" and is kept.
            if (moqApiFieldsJo.optString(key, "-").isEmpty())
                moqApiFieldsJo.remove(key)
        }

        // is_business is added only when true and is never sent as false.
        if (isBusiness)
            moqApiFieldsJo.put("is_business", true)

        return moqApiFieldsJo
    }

    fun toAddressLines(): String {
        val sb = StringBuilder()

        addressLine1?.let { sb.append(it) }
        // The first part present is appended as is and later parts go through the enumeration
        // format; an empty addressLine1 leaves the builder empty, so addressLine2 is then appended
        // as is.
        addressLine2?.let { sb.append(if (sb.isNotEmpty()) getStringWithArgs(R.string.syntax_enumeration, it) else it) }
        city?.let { sb.append(if (sb.isNotEmpty()) getStringWithArgs(R.string.syntax_enumeration, it) else it) }
        stateCode?.let { sb.append(if (sb.isNotEmpty()) getStringWithArgs(R.string.syntax_enumeration, it) else it) }
        postcode?.let {
            if (sb.isNotEmpty())
                // The postcode is joined with a plain space, for example a state code "CA"
                // followed by "94105" gives "CA 94105".
                sb.append(' ')

            sb.append(it)
        }

        return sb.toString()
    }

    override fun toString(): String {
        val sb = StringBuilder()

        companyName?.let { sb.append(it) }
        // The enumeration format is chosen whenever companyName is non-null, even if it is an
        // empty string.
        firstName?.let { sb.append(if (companyName == null) it else getStringWithArgs(R.string.syntax_enumeration, it)) }
        lastName?.let {
            sb.append(
                    if (firstName == null) {
                        if (sb.isNotEmpty())
                            getStringWithArgs(R.string.syntax_enumeration, it)
                        else
                            it
                    } else {
                        " $it"
                    }
            )
        }
        phone?.let { sb.append(if (sb.isNotEmpty()) getStringWithArgs(R.string.syntax_enumeration, it) else it) }
        email?.let { sb.append(if (sb.isNotEmpty()) getStringWithArgs(R.string.syntax_enumeration, it) else it) }
        toAddressLines().let { if (it.isNotEmpty()) sb.append(if (sb.isNotEmpty()) getStringWithArgs(R.string.syntax_enumeration, it) else it) }

        return sb.toString()
    }

    val isBusiness get() =
        country
                ?.let {
                    // The tax rules are looked up by the country getter's value, and a missing
                    // country or entry makes isBusiness false.
                    SupportContact.taxRequirements[it]
                            ?.run { stateBasedForBusiness && (stateTaxId != null || registrationStateCode != null) }
                } == true

}
