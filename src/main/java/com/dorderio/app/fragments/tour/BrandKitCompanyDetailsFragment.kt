/*
 * Collects the company name, website and phone number for the brand kit. When the view is created,
 * a phone formatter is installed first and then the fields are filled from cached user details, so
 * the cached phone also passes through the formatter. whenReady saves the three values with
 * updateUserDetails and shows the main progress while the save runs. The caller's continuation
 * runs only after a successful save.
 */
package com.dorderio.app.fragments.tour

import androidx.core.widget.doAfterTextChanged
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.updateUserDetails
import com.dorderio.businesscards.R
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.addAfterTextChangedListener
import com.dorderio.core.util.textString

class BrandKitCompanyDetailsFragment : ScreenFragment(), Deferrable {

    override val screen = Screen.BRAND_KIT_DETAILS

    override val layoutRes: Int
        get() = R.layout.fragment_brand_kit_details

    val companyNameField by FragmentLazyView<TextView?>(this, R.id.etCompanyName, optional = true)
    private val websiteUrlField by FragmentLazyView<TextView?>(this, R.id.etWebsiteUrl, optional = true)
    val phoneNumberField by FragmentLazyView<TextView?>(this, R.id.etPhoneNumber, optional = true)

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        // Keeps the phone number in international format with a single leading '+'
        phoneNumberField?.doAfterTextChanged { editable ->
            val it = editable ?: return@doAfterTextChanged
            // At most one rule fires per change. Each edit to the Editable triggers the listener
            // again, so the rules repeat until the text is stable. For example, "011" becomes
            // "+011", then "+11", then "+1". An emptied field becomes "+".
            when {
                !it.startsWith('+') -> {
                    it.insert(0, "+")
                }
                it.startsWith("+0") -> {
                    it.delete(1, 2)
                }
                // A leading 1 followed by 0 or 1 loses that second digit, so "+105" becomes "+15".
                it.startsWith("+10") || it.startsWith("+11") -> {
                    it.delete(2, 3)
                }
            }
        }

        // With no cached details the fields keep their layout defaults. The phone falls back to
        // the generic "phone" entry, and setting it runs the formatter, so "5551234" shows as
        // "+5551234".
        Cache.getDetails()?.let { details ->
            companyNameField?.text = details["company_name"]?.firstOrNull() ?: ""
            websiteUrlField?.text = details["company_website"]?.firstOrNull() ?: ""
            phoneNumberField?.text = details["company_phone_number"]?.firstOrNull() ?: details["phone"]?.firstOrNull() ?: ""
        }
    }

    override fun whenReady(andDo: () -> Unit) {
        // The progress visibility doubles as an in-flight guard. A call made while a save is
        // running is ignored, and its andDo never runs.
        val isLoading = mainProgress?.isVisible ?: false

        if (!isLoading) {
            setMainProgressVisibility(View.VISIBLE)

            val companyName = companyNameField?.textString() ?: ""
            val website = websiteUrlField?.textString() ?: ""
            val phone = phoneNumberField?.textString() ?: ""
            // A lone "+" is what the formatter leaves in an empty field, so it is saved as an
            // empty number.
            val finalPhone = if (phone == "+") "" else phone

            // On failure the progress is hidden, which lets whenReady run again. On success the
            // progress stays visible, one analytics event is logged per non-empty field, and then
            // andDo runs.
            activity?.updateUserDetails(
                "company_name" to companyName,
                "company_website" to website,
                "company_phone_number" to finalPhone,
                fail = { _ ->
                    setMainProgressVisibility(View.GONE)
                    true
                },
                success = {
                    if (companyName.isNotEmpty()) Analytics.logSimpleEvent("company_name")
                    if (website.isNotEmpty()) Analytics.logSimpleEvent("company_website")
                    if (finalPhone.isNotEmpty()) Analytics.logSimpleEvent("company_phone_number")
                    andDo()
                }
            )
        }
    }
}
