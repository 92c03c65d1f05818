/*
 * Saves an edited digital card. It first signals progress and checks the custom slug, then gathers
 * the visible fields of the QR view model into one repository call. It then either stores the
 * returned card in the view model state with a success event, or shows an error whose text depends
 * on network availability. A slug that fails its format check, or one still being validated, stops
 * the method before the repository is called. All other outcomes go through the events flow and
 * state of the shared DigitalCardViewModel.
 */
package com.dorderio.app.viewmodel.businesscard

import android.content.Context
import com.dorderio.app.utilities.customFields
import com.dorderio.app.utilities.isValidSlug
import com.dorderio.app.viewmodel.qrcode.QrViewField
import com.dorderio.app.viewmodel.qrcode.QrViewModel
import com.dorderio.app.viewmodel.qrcode.Validation
import com.dorderio.businesscards.R
import com.dorderio.core.base.formattedStringOf
import com.dorderio.core.base.stringOf
import com.dorderio.core.base.toColorHex
import com.dorderio.core.util.isNetworkAvailable
import com.dorderio.core.util.nullIfEmpty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

/**
 * Holds the inputs for one update; color, cardId, addLogoQr and version go straight to createCard,
 * with color turned into a hex string first.
 */
internal class UpdateCardLambda(
    private val context: Context,
    private val model: DigitalCardViewModel,
    private val vm: QrViewModel,
    private val color: Int,
    private val cardId: String,
    private val addLogoQr: Boolean,
    private val version: Int
) {
    suspend fun invoke(scope: CoroutineScope) {
            // Shadows the constructor context with the application context, which the network
            // check at the end uses.
            val context = context.applicationContext
            // Emitted before any check, so the early returns below happen after progress has
            // already been signalled.
            model.mutableEvents.emit(CardCreationResult.ProgressState(true))
            // Only fields with isVisible true take part; a hidden field reads as null in every
            // lookup below, so createCard receives null for it.
            val selectedLinks = vm.fields.filterValues { it.isVisible }
            // An empty slug becomes null, which skips the format check and passes no slug to
            // createCard.
            val customLink = selectedLinks[QrViewField.Slug]?.value.nullIfEmpty()
            // Null when the slug field is hidden or absent, so neither validation branch below
            // matches.
            val validation = selectedLinks[QrViewField.Slug]?.viewState?.validation
            // The format check runs before the validation state is read; for example, a slug
            // failing isValidSlug returns here even while validation is PROGRESS.
            if (customLink != null && !customLink.isValidSlug()) {
                val error = stringOf(R.string.links_can_only_contain_lowercase_alphanumeric_characters_etc)
                // Returning the showError call ends invoke here, so no card is written.
                return model.showError("invalid_slug", error)
            } else if (validation == Validation.PROGRESS) {
                val error = stringOf(R.string.loading)
                // A slug check still running also stops the update rather than waiting for it.
                return model.showError("slug_validation_in_progress", error)
            } else if (validation == Validation.ERROR) {
                // The error is shown, but the update still goes ahead
                val error = stringOf(R.string.unfortunately_an_error_has_occurred_please_try_again_etc)
                model.showError("slug_validation", error)
            }
            // resolveLinks is an extension on CoroutineScope declared inside the view model, so
            // with(model) brings it into reach; its result destructures into the three link groups
            // passed below.
            val (primary, secondary, socialProfiles) = with(model) { scope.resolveLinks(vm, selectedLinks) }
            // Called with the existing cardId, 0 as the second argument and addVcardQr false; the
            // result destructures into an id and a card that may be null, and custom fields are
            // collected from the same visible map.
            val (id, card) = model.repository.createCard(
                cardId, 0, color = color.toColorHex(),
                slug = customLink,
                primary = primary,
                secondary = secondary,
                socialProfiles = socialProfiles,
                addLogoQr = addLogoQr, addVcardQr = false, version = version,
                firstName = selectedLinks[QrViewField.FirstName]?.value,
                lastName = selectedLinks[QrViewField.LastName]?.value,
                email = selectedLinks[QrViewField.Email]?.value,
                phone = selectedLinks[QrViewField.Phone]?.value,
                company = selectedLinks[QrViewField.Company]?.value,
                position = selectedLinks[QrViewField.JobTitle]?.value,
                website = selectedLinks[QrViewField.CompanyWebsite]?.value,
                websiteLink = selectedLinks[QrViewField.WebsiteLink]?.value,
                linkedin = selectedLinks[QrViewField.LinkedIn]?.value,
                instagram = selectedLinks[QrViewField.Instagram]?.value,
                twitter = selectedLinks[QrViewField.X]?.value,
                facebook = selectedLinks[QrViewField.Facebook]?.value,
                threads = selectedLinks[QrViewField.Threads]?.value,
                youTube = selectedLinks[QrViewField.YouTube]?.value,
                tikTok = selectedLinks[QrViewField.TikTok]?.value,
                snapchat = selectedLinks[QrViewField.Snapchat]?.value,
                gitHub = selectedLinks[QrViewField.GitHub]?.value,
                twitch = selectedLinks[QrViewField.Twitch]?.value,
                yelp = selectedLinks[QrViewField.Yelp]?.value,
                whatsapp = selectedLinks[QrViewField.WhatsApp]?.value,
                telegram = selectedLinks[QrViewField.Telegram]?.value,
                signal = selectedLinks[QrViewField.Signal]?.value,
                discord = selectedLinks[QrViewField.Discord]?.value,
                calendarLink = selectedLinks[QrViewField.CalendarLink]?.value,
                title = selectedLinks[QrViewField.Title]?.value,
                middleName = selectedLinks[QrViewField.MiddleName]?.value,
                suffix = selectedLinks[QrViewField.Suffix]?.value,
                maidenName = selectedLinks[QrViewField.MaidenName]?.value,
                preferredName = selectedLinks[QrViewField.PreferredName]?.value,
                pronoun = selectedLinks[QrViewField.Pronoun]?.value,
                department = selectedLinks[QrViewField.Department]?.value,
                headline = selectedLinks[QrViewField.Headline]?.value,
                customFields = selectedLinks.customFields(),
                address = selectedLinks[QrViewField.Address]?.value,
                venmo = selectedLinks[QrViewField.Venmo]?.value,
                cashapp = selectedLinks[QrViewField.CashApp]?.value,
                paypal = selectedLinks[QrViewField.PayPal]?.value,
                pinterest = selectedLinks[QrViewField.Pinterest]?.value,
                stackOverflow = selectedLinks[QrViewField.StackOverflow]?.value
            )
            // A non-null card counts as success; the state copy replaces only the card.
            if (card != null) {
                model.mutableState.update { it.copy(card = card) }
                model.mutableEvents.emit(CardCreationResult.SuccessState)
            } else {
                // The error code embeds the id returned by createCard; for example, an id of abc
                // gives edit_card_abc.
                val errCode = "edit_card_$id"
                // Without a network the user is asked to check the connection; otherwise the
                // support string is formatted into the retry-later template.
                val exception = when {
                    !context.isNetworkAvailable() -> stringOf(R.string.please_check_your_internet_connection_and_try_again)
                    else -> formattedStringOf(R.string.please_try_again_later_or_contact_support_at_s, stringOf(R.string.support_at_app_com))
                }
                model.showError(errCode, exception)
            }
    }
}
