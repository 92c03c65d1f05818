/*
 * Keeps one view model for creating, editing, re-linking and deleting digital cards, and for
 * uploading local images before a card is saved. UI state goes out through mutableState/state, and
 * one-off results (progress, success, errors, slug checks) go out through mutableEvents/events.
 * Image uploads run through uploadIfLocal, which keeps one Deferred per QrViewField in uploadJobs
 * so that repeated requests for a field share a running upload. Create and update requests await
 * those jobs, then call the repository and publish the returned card. Requests emit
 * ProgressState(true) before their work and ProgressState(false) after it, on success and on
 * failure alike.
 */
package com.dorderio.app.viewmodel.businesscard

import android.app.Application
import android.content.Context
import kotlinx.coroutines.coroutineScope
import com.dorderio.core.util.isNetworkAvailable
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.app.viewmodel.qrcode.SEPARATOR
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dorderio.app.Screen
import com.dorderio.app.model.CardItemType
import com.dorderio.app.model.CompanyLogo
import com.dorderio.app.model.DigitalCard
import com.dorderio.app.model.Media
import com.dorderio.app.network.DigitalCardRepository
import com.dorderio.app.network.EditorUploader
import com.dorderio.app.utilities.FileUpload
import com.dorderio.app.utilities.uploadFileToS3
import com.dorderio.app.utilities.isSignedIn
import com.dorderio.app.utilities.userPreferences
import com.dorderio.app.viewmodel.qrcode.QrViewField
import com.dorderio.app.viewmodel.qrcode.QrViewFieldState
import com.dorderio.app.viewmodel.qrcode.QrViewModel
import com.dorderio.businesscards.R
import com.dorderio.core.base.colorToHexWithAlphaLast
import com.dorderio.core.base.accentColor
import com.dorderio.core.base.getFilesDir
import com.dorderio.core.base.getStringRes
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.nullIfBlank
import com.dorderio.core.util.toFile
import com.dorderio.core.util.startsWithHttp
import com.dorderio.core.util.stripHttpScheme
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Hilt supplies the Application and the repository. Every launch here uses viewModelScope, so the
 * requests and the uploads started from it are cancelled when the view model is cleared.
 */
@HiltViewModel
class DigitalCardViewModel @Inject constructor(
    application: Application,
    internal val repository: DigitalCardRepository,
) : AndroidViewModel(application) {

    companion object {
        /**
         * The folder is built lazily on first access, inside getFilesDir() under
         * temp_content_uri_folder/card_upload. mkdirs runs only at that point, and its result is
         * ignored when the folder already exists.
         */
        val uploadFolder: File by lazy {
            File(File(getFilesDir(), "temp_content_uri_folder"), "card_upload").apply { mkdirs() }
        }

        /**
         * Runs downloadImageRequest on the IO dispatcher and returns its file. preferredSize is
         * passed through unchanged and defaults to "/largeweb/".
         */
        suspend fun downloadImage(media: Media, preferredSize: String = "/largeweb/"): File? =
            withContext(ioDispatcher()) {
                downloadImageRequest(media, preferredSize)
            }

        /**
         * Each resized file gets a fresh random UUID name with a .webp extension in uploadFolder,
         * so two resizes never write to the same path.
         */
        suspend fun resizeForUpload(
            media: Media,
            resizingLogic: EditorUploader.PhotoResizingLogic,
            context: Context,
        ): File? = EditorUploader.resizePhoto(context, media, resizingLogic, "${UUID.randomUUID()}.webp", uploadFolder)
    }

    /**
     * Writes go through update { it.copy(...) }. MutableStateFlow.update retries its
     * compare-and-set, so concurrent writers do not drop each other's changes.
     */
    internal val mutableState = MutableStateFlow(DigitalCardState())
    val state: StateFlow<DigitalCardState> = mutableState.asStateFlow()

    /**
     * This SharedFlow has no replay and no buffer. An event emitted while nothing collects is
     * lost, and emit suspends until every current collector has taken the event.
     */
    internal val mutableEvents = MutableSharedFlow<CardCreationResult>()
    val events = mutableEvents.asSharedFlow()

    /**
     * The card currently shown or edited. createCardRequest, updateCardRequest and updateSlug
     * replace it with the server's copy. updateCardRequest reads its layoutId, addWhereMet and X
     * value when saving.
     */
    var card: DigitalCard? = null
        set(card) {
            field = card
        }

    /** The main screen was opened to show a card just made ("cmdRefreshCards"). */
    var isRefreshingCard: Boolean = false

    var previewing: Boolean = false
        set(previewing) {
            field = previewing
        }

    var slug: String = ""
        set(value) { field = value }

    fun searchLogo(
        context: Context,
        brand: String,
        callback: (suspend (logos: List<CompanyLogo>, limit: Int?) -> Unit)? = null,
    ) = searchLogos(context, brand, callback)

    /**
     * The preferences and the application context are captured before launching. The coroutine
     * therefore holds the application context rather than the caller's Context across the network
     * calls.
     */
    fun createCard(
        context: Context,
        accentColor: String,
        vm: CardLoginViewModel,
        layoutId: Int = 0,
        version: Int = 1,
    ) {
        val prefs = userPreferences()
        val applicationContext = context.applicationContext
        viewModelScope.launch {
            createCardRequest(prefs, applicationContext, vm, layoutId, accentColor, version)
        }
    }

    /**
     * The arguments are passed to updateCardRequest in a different order than they are declared
     * here. The returned Job lets the caller wait for or cancel the save.
     */
    fun updateCard(
        context: Context,
        cardId: String,
        version: Int,
        vm: QrViewModel,
        color: Int,
        addLogoQr: Boolean,
    ) = viewModelScope.launch {
        updateCardRequest(context, vm, color, cardId, addLogoQr, version)
    }

    fun deleteCard(context: Context, cardId: String) = viewModelScope.launch {
        deleteCardAndRefresh(context, cardId)
    }

    /**
     * Passing null clears the logo list in state.
     */
    fun updateLogos(list: List<CompanyLogo>?) {
        mutableState.update { it.copy(logos = list) }
    }

    /**
     * With 5 logos, a limit of 3 returns the first 3. A null, zero or negative limit returns the
     * whole list.
     */
    fun limitLogos(list: List<CompanyLogo>, limit: Int?): List<CompanyLogo> =
        if (limit != null && limit > 0) list.take(limit) else list

    /**
     * Returns the repository's (status, cards) pair as it is. State changes only when the list is
     * non-null, so a failed fetch keeps the previously loaded userCards. toList stores a separate
     * list in state.
     */
    suspend fun userCards(): Pair<Int, List<DigitalCard>?> {
        val result = repository.getCards(false)
        result.second?.let { cards ->
            mutableState.update {
                it.copy(userCards = cards.toList())
            }
        }
        return result
    }

    /**
     * Opening the preview first waits for every visible image to finish uploading, with a progress
     * indicator. allowStateLoss lets the screen replacement commit even if the fragment's state
     * was saved during that wait.
     */
    fun updatePreviewState(value: Boolean, vm: QrViewModel, fragment: ScreenFragment) {
        if (value) {
            viewModelScope.launch {
                waitUntilAllImagesUploaded(
                    vm,
                    vm.fields.filterValues { it.isVisible },
                    showProgress = true,
                )
                // Sent whether or not showProgress ever emitted ProgressState(true), so the
                // indicator is always hidden before the preview opens.
                mutableEvents.emit(CardCreationResult.ProgressState(false))
                mutableState.update { it.copy(isPreviewOpen = true) }
                fragment.replaceScreen(Screen.CARD_PREVIEW, R.id.container, allowStateLoss = true)
            }
        } else {
            // Closing only flips the flag. Uploads started for the preview keep running.
            mutableState.update { it.copy(isPreviewOpen = false) }
        }
    }

    suspend fun setErrorState(error: String, message: String) {
        mutableEvents.emit(CardCreationResult.ErrorState(error, message))
    }

    fun getCards(context: Context) = viewModelScope.launch {
        loadCards(context)
    }

    /**
     * Holds one upload per field, keyed only by the field. Uploads add entries, and only
     * clearUpload removes them. upload's completion callback and QrImageUploadProgressListener
     * check membership here to decide whether a result still counts. A ConcurrentHashMap is used
     * because those callbacks may read the map while coroutines write it.
     */
    internal val uploadJobs: MutableMap<QrViewField, Deferred<String?>> = ConcurrentHashMap()

    /**
     * SlugProgressState goes out first. Status 204 means the slug is free and 409 means it is
     * taken. Any other status, including failures, gives the generic error message.
     */
    fun checkSlug(slug: String)  = viewModelScope.launch {
        mutableEvents.emit(CardCreationResult.SlugProgressState)
        val result = repository.checkSlug(slug)
        when(result) {
            204 -> mutableEvents.emit(CardCreationResult.SlugCheckSuccessState)
            409 -> mutableEvents.emit(CardCreationResult.SlugErrorState(
                getStringRes(R.string.this_link_is_already_taken_try_another_one)
            ))
            else -> {
                mutableEvents.emit(CardCreationResult.SlugErrorState(getStringRes(R.string.we_could_not_process_your_request_at_this_time)))
            }
        }
    }

    fun cleanUrl(query: String): String = query
        .trim()
        .stripHttpScheme()
        .removePrefix("www.")
        .let {
            if (!it.contains(' ')) {
                it
                    .substringBefore('?')
                    .substringBefore('/')
                    .trim()
            } else {
                it.trim()
            }
        }

    /**
     * Resends every field of the stored card unchanged and replaces only the slug. A null or blank
     * slug is sent as null, which the success message treats as a return to the default link.
     */
    fun updateSlug(card: DigitalCard, slug: String?) = viewModelScope.launch {
        mutableEvents.emit(CardCreationResult.ProgressState(true))

        val result = repository.updateCard(
            id = card.id,
            slug = slug.nullIfBlank(),
            layoutId = card.layoutId,
            accentColor = card.accentColor ?: accentColor(null).colorToHexWithAlphaLast,
            logoUrl = card.logoUrl.nullIfBlank(),
            profilePicUrl = card.profilePicUrl.nullIfBlank(),
            coverImageUrl = card.coverImageUrl.nullIfBlank(),
            addLogoQr = card.addLogoQr ?: false,
            addWhereMet = card.addWhereMet ?: false,
            firstName = card.findItemValue(CardItemType.FIRST_NAME),
            lastName = card.findItemValue(CardItemType.SURNAME),
            email = card.findItemValue(CardItemType.EMAIL),
            phoneNumber = card.findItemValue(CardItemType.PHONE),
            job = card.findItemValue(CardItemType.JOB_TITLE),
            company = card.findItemValue(CardItemType.COMPANY),
            companyWebsite = card.findItemValue(CardItemType.COMPANY_WEBSITE),
            link = card.findItemValue(CardItemType.LINK),
            linkedIn = card.findItemValue(CardItemType.LINKEDIN),
            instagram = card.findItemValue(CardItemType.INSTAGRAM),
            x = card.findItemValue(CardItemType.X),
            facebook = card.findItemValue(CardItemType.FACEBOOK),
            threads = card.findItemValue(CardItemType.THREADS),
            youtube = card.findItemValue(CardItemType.YOUTUBE),
            tiktok = card.findItemValue(CardItemType.TIKTOK),
            snapchat = card.findItemValue(CardItemType.SNAPCHAT),
            github = card.findItemValue(CardItemType.GITHUB),
            twitch = card.findItemValue(CardItemType.TWITCH),
            yelp = card.findItemValue(CardItemType.YELP),
            whatsapp = card.findItemValue(CardItemType.WHATSAPP),
            telegram = card.findItemValue(CardItemType.TELEGRAM),
            signal = card.findItemValue(CardItemType.SIGNAL),
            discord = card.findItemValue(CardItemType.DISCORD),
            calendly = card.findItemValue(CardItemType.CALENDLY),
            prefix = card.findItemValue(CardItemType.PREFIX),
            middleName = card.findItemValue(CardItemType.MIDDLE_NAME),
            suffix = card.findItemValue(CardItemType.SUFFIX),
            maidenName = card.findItemValue(CardItemType.MAIDEN_NAME),
            preferredName = card.findItemValue(CardItemType.PREFERRED_NAME),
            pronouns = card.findItemValue(CardItemType.PRONOUNS),
            department = card.findItemValue(CardItemType.DEPARTMENT),
            headline = card.findItemValue(CardItemType.HEADLINE),
            accreditations = card.accreditations,
            address = card.findItemValue(CardItemType.ADDRESS),
            venmo = card.findItemValue(CardItemType.VENMO),
            paypal = card.findItemValue(CardItemType.PAYPAL),
            cashapp = card.findItemValue(CardItemType.CASHAPP),
            pinterest = card.findItemValue(CardItemType.PINTEREST),
            stackoverflow = card.findItemValue(CardItemType.STACKOVERFLOW),
            version = card.version,
        )

        // On success only the card property is replaced. mutableState is not updated here.
        val updatedCard = result.second
        if (updatedCard != null) {
            this@DigitalCardViewModel.card = updatedCard
            val message = if (slug == null) {
                getStringRes(R.string.custom_link_removed_reverted_to_default_url)
            } else {
                getStringRes(R.string.custom_link_saved)
            }
            mutableEvents.emit(CardCreationResult.SlugSuccessState(message))
        } else {
            mutableEvents.emit(CardCreationResult.SlugErrorState(getStringRes(R.string.we_could_not_process_your_request_at_this_time)))
        }
        // Emitted after both branches, so the progress indicator closes on success and on failure.
        mutableEvents.emit(CardCreationResult.ProgressState(false))
    }

    /**
     * Only local paths of a signed-in user are uploaded, because http(s) URLs are already hosted.
     * The Deferred is not returned to the caller but stays tracked in uploadJobs.
     */
    fun uploadPhoto(url: String?, imageKey: String? = null, creationViewModel: CardLoginViewModel? = null, editViewModel: QrViewModel? = null) {
        if (url != null && !url.startsWithHttp && isSignedIn()) {
            viewModelScope.uploadIfLocal(QrViewField.AddPhoto, url, imageKey, creationViewModel, editViewModel)
        }
    }

    fun uploadLogo(url: String?, includingAutoDetected: Boolean = false, imageKey: String? = null, creationViewModel: CardLoginViewModel? = null, editViewModel: QrViewModel? = null) {
        if (url != null && !url.startsWithHttp && isSignedIn()) {
            // Files under CompanyLogo.logoCacheDir are skipped unless includingAutoDetected is
            // true. createCardRequest and waitUntilAllImagesUploaded call uploadIfLocal directly,
            // so they upload those files regardless.
            if (!includingAutoDetected && url.startsWith(CompanyLogo.logoCacheDir.path)) return
            viewModelScope.uploadIfLocal(QrViewField.AddLogo, url, imageKey, creationViewModel, editViewModel)
        }
    }

    fun uploadCardImage(url: String?, imageKey: String? = null, creationViewModel: CardLoginViewModel? = null, editViewModel: QrViewModel? = null) {
        if (url != null && !url.startsWithHttp && isSignedIn()) {
            viewModelScope.uploadIfLocal(QrViewField.AddCardImage, url, imageKey, creationViewModel, editViewModel)
        }
    }

    /**
     * An extension on CoroutineScope, so each new upload is a child of the caller's scope. A null
     * uri gives no job, and an http(s) uri gives a Deferred that just returns it. A local path
     * reuses the field's job while that job is active, even when the uri differs, and otherwise
     * starts and stores a new one.
     */
    fun CoroutineScope.uploadIfLocal(
        field: QrViewField,
        uri: String?,
        imageKey: String? = null,
        creationViewModel: CardLoginViewModel? = null,
        editViewModel: QrViewModel? = null
    ): Deferred<String?>? =
        if (uri == null)
            null
        else if (uri.startsWithHttp)
            async {
                uri
            }
        else {
            // Finished jobs stay in the map, but since they are no longer active, the next call
            // for the field starts a fresh upload.
            var job = uploadJobs[field]
            if (job == null || !job.isActive) {
                job = async {
                    // A null imageKey becomes the field name, which is exactly the case in which
                    // upload attaches a progress listener.
                    val newUrl = upload(uri, field, imageKey ?: field.name)

                    // Moved to the main dispatcher because it writes into the other view models'
                    // state.
                    withContext(mainDispatcher()) {
                        syncUploadedImage(field, creationViewModel, newUrl, editViewModel)
                    }

                    // The local copy is deleted even when newUrl is null. This step is skipped
                    // when upload cancels, because that cancellation ends this async block.
                    deleteFromUploadFolder(uri)

                    newUrl
                }
                uploadJobs[field] = job
            }
            job
        }

    /**
     * Fire-and-forget deletion on the IO dispatcher. Null and http(s) values are ignored because
     * they have no local file.
     */
    fun deleteFromUploadFolder(originalUri: String?) {
        if (originalUri != null) {
            if (!originalUri.startsWithHttp) {
                viewModelScope.launch(ioDispatcher()) {
                    deleteUploadedFile(originalUri)
                }
            }
        }
    }

    /** Upload progress callback that keeps the upload going only while it is still tracked. */
    private class QrImageUploadProgressListener(
        private val imageKey: String?,
        private val field: QrViewField,
        private val dcViewModel: DigitalCardViewModel,
    ) : (Float) -> Boolean {
        /**
         * Returns true only while imageKey equals the field name and the field is still in
         * uploadJobs, so clearUpload turns it false. upload also calls it with 100f on completion
         * and ignores the result.
         */
        override fun invoke(progress: Float): Boolean =
            imageKey == field.name && dcViewModel.uploadJobs.containsKey(field)
    }

    /**
     * Turns uploadFileToS3's status callback into a suspending result. COMPLETED resumes with the
     * URL, and FAILED resumes with null, but only while the field is still tracked; otherwise the
     * continuation is cancelled. Cancelling ends the calling async block, so anyone awaiting its
     * Deferred gets a CancellationException.
     */
    private suspend fun upload(path: String, field: QrViewField, imageKey: String?): String? =
        suspendCancellableCoroutine<String?> { cont ->
            val onProgress = if (imageKey == field.name) QrImageUploadProgressListener(imageKey, field, this) else null

            viewModelScope.uploadFileToS3(
                path.toFile(),
                "image",
                "original",
                false,
                "webp",
                progress = onProgress
            ) { status, url, _, _ ->
                when (status) {
                    FileUpload.COMPLETED -> {
                        if (field in uploadJobs) {
                            onProgress?.invoke(100f)
                            cont.resume(url)
                        } else {
                            cont.cancel()
                        }
                    }
                    FileUpload.FAILED -> {
                        if (field in uploadJobs) {
                            // Runs UploadImageKeyLambda with the image key, or the field name, in
                            // its own coroutine, so the callback does not suspend before resuming
                            // with null.
                            viewModelScope.launch { UploadImageKeyLambda(this@DigitalCardViewModel, imageKey ?: field.name).invoke(this) }
                            cont.resume(null)
                        } else {
                            cont.cancel()
                        }
                    }
                    FileUpload.CANCELED -> cont.cancel()
                }
            }
        }

    /** The message for a failed card request: support when online, the connection otherwise. */
    private suspend fun failureDescription(context: Context): String =
        if (context.isNetworkAvailable())
            /**
             * The support contact string fills the %s placeholder of the retry message.
             */
            getStringWithArgs(R.string.please_try_again_later_or_contact_support_at_s, getStringRes(R.string.support_at_app_com))
        else
            getStringRes(R.string.please_check_your_internet_connection_and_try_again)

    /**
     * Creates the card from the onboarding answers once their images are uploaded. The new card
     * joins the user's cards and counts as created.
     */
    private suspend fun createCardRequest(
        prefs: SharedPreferences,
        context: Context,
        vm: CardLoginViewModel,
        layoutId: Int,
        accentColor: String,
        version: Int
    ) {
        // All three uploads are started before any await, so they run at the same time.
        // coroutineScope returns only when all of them have finished. Blank or failed results
        // become null, and passing vm makes each finished upload write its URL back into the
        // onboarding state.
        mutableEvents.emit(CardCreationResult.ProgressState(true))
        val (logo, photo, coverImage) = coroutineScope {
            listOf(
                uploadIfLocal(QrViewField.AddLogo, vm.stateFlow.value.logo.nullIfBlank(), null, vm),
                uploadIfLocal(QrViewField.AddPhoto, vm.stateFlow.value.profilePicture.nullIfBlank(), null, vm),
                uploadIfLocal(QrViewField.AddCardImage, vm.stateFlow.value.coverImage.nullIfBlank(), null, vm)
            ).map { it?.await().nullIfBlank() }
        }
        // The onboarding state is read after the uploads, so text entered while they ran is
        // included.
        val onboarding = vm.stateFlow.value
        val (status, card) = repository.createCard(
            layoutId = layoutId,
            accentColor = accentColor,
            logoUrl = logo,
            profilePicUrl = photo,
            coverImageUrl = coverImage,
            version = version,
            firstName = onboarding.firstName.nullIfBlank(),
            lastName = onboarding.lastName.nullIfBlank(),
            email = onboarding.email.nullIfBlank(),
            phoneNumber = onboarding.phoneNumber.nullIfBlank(),
            company = onboarding.company.nullIfBlank(),
            job = onboarding.job.nullIfBlank(),
            companyWebsite = onboarding.companyWebsite.nullIfBlank()
        )
        if (card != null) {
            // Reads the stored count, 0 when absent, and writes back one more. apply saves
            // asynchronously.
            prefs.edit().putInt("prefsKeyDigitalCardCreatedMap", prefs.getInt("prefsKeyDigitalCardCreatedMap", 0) + 1).apply()
            // Sets the flag on the current state object in place. This emits no new value to
            // stateFlow collectors.
            vm.stateFlow.value.hasCreatedCard = true
            this.card = card
            // The new card is appended, and a missing list is treated as empty.
            mutableState.update { it.copy(card = card, userCards = (it.userCards ?: emptyList()) + card) }
            mutableEvents.emit(CardCreationResult.SuccessState)
        } else {
            // The error key carries the status, e.g. a status of 500 gives "create_card_500".
            setErrorState("create_card_$status", failureDescription(context))
        }
        mutableEvents.emit(CardCreationResult.ProgressState(false))
    }

    /**
     * Saves the card [cardId] with the visible fields of the editor [vm], after its images are
     * uploaded; a list field such as the accreditations holds its entries joined by [SEPARATOR].
     */
    private suspend fun updateCardRequest(
        context: Context,
        vm: QrViewModel,
        color: Int,
        cardId: String,
        addLogoQr: Boolean,
        version: Int
    ) {
        // Only visible editor fields are sent, and waitUntilAllImagesUploaded swaps local image
        // paths for uploaded URLs before the request.
        mutableEvents.emit(CardCreationResult.ProgressState(true))
        val fields = vm.fields.filterValues { it.isVisible }
        val (logo, photo, coverImage) = coroutineScope { waitUntilAllImagesUploaded(vm, fields) }
        // A hidden, missing or blank field gives null.
        fun value(field: QrViewField) = fields[field]?.value.nullIfBlank()
        val (status, card) = repository.updateCard(
            id = cardId,
            layoutId = this.card?.layoutId ?: 0,
            accentColor = color.colorToHexWithAlphaLast,
            slug = value(QrViewField.Slug),
            logoUrl = logo,
            profilePicUrl = photo,
            coverImageUrl = coverImage,
            addLogoQr = addLogoQr,
            addWhereMet = this.card?.addWhereMet ?: false,
            version = version,
            firstName = value(QrViewField.FirstName),
            lastName = value(QrViewField.LastName),
            email = value(QrViewField.Email),
            phoneNumber = value(QrViewField.Phone),
            company = value(QrViewField.Company),
            job = value(QrViewField.JobTitle),
            companyWebsite = value(QrViewField.CompanyWebsite),
            link = value(QrViewField.WebsiteLink),
            linkedIn = value(QrViewField.LinkedIn),
            instagram = value(QrViewField.Instagram),
            x = this.card?.findItemValue(CardItemType.X),
            facebook = value(QrViewField.Facebook),
            threads = value(QrViewField.Threads),
            youtube = value(QrViewField.YouTube),
            tiktok = value(QrViewField.TikTok),
            snapchat = value(QrViewField.Snapchat),
            github = value(QrViewField.GitHub),
            twitch = value(QrViewField.Twitch),
            yelp = value(QrViewField.Yelp),
            whatsapp = value(QrViewField.WhatsApp),
            telegram = value(QrViewField.Telegram),
            signal = value(QrViewField.Signal),
            discord = value(QrViewField.Discord),
            calendly = value(QrViewField.CalendarLink),
            prefix = value(QrViewField.Title),
            middleName = value(QrViewField.MiddleName),
            suffix = value(QrViewField.Suffix),
            maidenName = value(QrViewField.MaidenName),
            preferredName = value(QrViewField.PreferredName),
            pronouns = value(QrViewField.Pronoun),
            department = value(QrViewField.Department),
            headline = value(QrViewField.Headline),
            accreditations = value(QrViewField.Accreditations)?.split(SEPARATOR)?.filter { it.isNotBlank() },
            address = value(QrViewField.Address),
            venmo = value(QrViewField.Venmo),
            paypal = value(QrViewField.PayPal),
            cashapp = value(QrViewField.CashApp),
            pinterest = value(QrViewField.Pinterest),
            stackoverflow = value(QrViewField.StackOverflow)
        )
        if (card != null) {
            this.card = card
            // Only the entry with the same id is replaced. A null userCards list stays null.
            mutableState.update { state -> state.copy(card = card, userCards = state.userCards?.map { if (it.id == card.id) card else it }) }
            mutableEvents.emit(CardCreationResult.SuccessState)
        } else {
            setErrorState("edit_card_$status", failureDescription(context))
        }
        mutableEvents.emit(CardCreationResult.ProgressState(false))
    }

    /** Puts the uploaded [url] of [field] in place of the local file in the screen that chose it. */
    private fun syncUploadedImage(field: QrViewField, creationViewModel: CardLoginViewModel?, url: String?, editViewModel: QrViewModel?) {
        // With no URL nothing changes, so a failed upload leaves the local path in place.
        url ?: return
        when (field) {
            QrViewField.AddLogo -> creationViewModel?.setLogo(url)
            QrViewField.AddPhoto -> creationViewModel?.setProfilePicture(url)
            QrViewField.AddCardImage -> creationViewModel?.setCoverImage(url)
            else -> Unit
        }
        // The editor receives the URL for any field, not only the three image fields.
        editViewModel?.updateField(field, url)
    }

    fun clearUpload(field: QrViewField) {
        // Removing the entry first makes a late COMPLETED or FAILED callback cancel instead of
        // resuming. Cancelling the Deferred stops the async block, so no sync or delete runs.
        uploadJobs.remove(field)?.cancel()
    }

    fun clearOnboardingUpload(screen: Screen) {
        // Each onboarding image screen maps to its upload field. Any other screen clears nothing.
        when (screen) {
            Screen.CARD_ONBOARDING_LOGO -> clearUpload(QrViewField.AddLogo)
            Screen.CARD_ONBOARDING_PHOTO -> clearUpload(QrViewField.AddPhoto)
            Screen.CARD_ONBOARDING_COVER_IMAGE -> clearUpload(QrViewField.AddCardImage)
            else -> return
        }
    }

    suspend fun CoroutineScope.waitUntilAllImagesUploaded(
        vm: QrViewModel,
        data: Map<QrViewField, QrViewFieldState> = vm.fields.filterValues { it.isVisible },
        showProgress: Boolean = false,
    ): Triple<String?, String?, String?> {
        // Each image field uses its value, or its thumbUrl when the value is blank. A missing or
        // hidden field gives no job.
        val logoJob = uploadIfLocal(QrViewField.AddLogo, data[QrViewField.AddLogo]?.value.nullIfBlank() ?: data[QrViewField.AddLogo]?.thumbUrl.nullIfBlank(), null, creationViewModel = null, editViewModel = vm)
        val photoJob = uploadIfLocal(QrViewField.AddPhoto, data[QrViewField.AddPhoto]?.value.nullIfBlank() ?: data[QrViewField.AddPhoto]?.thumbUrl.nullIfBlank(), null, creationViewModel = null, editViewModel = vm)
        val coverImageJob = uploadIfLocal(QrViewField.AddCardImage, data[QrViewField.AddCardImage]?.value.nullIfBlank() ?: data[QrViewField.AddCardImage]?.thumbUrl.nullIfBlank(), null, creationViewModel = null, editViewModel = vm)
        // Progress is shown only if at least one job is still active at this moment, so finished
        // or absent uploads do not flash the indicator.
        if (showProgress && (
                    logoJob?.isActive == true ||
                            photoJob?.isActive == true ||
                            coverImageJob?.isActive == true
                    ))
            mutableEvents.emit(CardCreationResult.ProgressState(true))

        // Awaits in a fixed order: logo, photo, cover. Blank URLs become null, and a cancelled
        // upload makes its await throw.
        return Triple(
            logoJob?.await().nullIfBlank(),
            photoJob?.await().nullIfBlank(),
            coverImageJob?.await().nullIfBlank(),
        )
    }
}
