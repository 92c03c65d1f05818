/*
 * Builds a read-only preview of the business card from the field states held in the
 * activity-scoped QrViewModel, and shows only fields whose isVisible is true. onViewCreated2 reads
 * that state once and sizes the card for the screen. It then starts the cover, profile and logo
 * image loads and fills the text rows and social items. Cover and profile images load in stages: a
 * first request runs, and its loadWithCallback callback starts a fuller request that reuses the
 * current drawable as its placeholder. The share button is repurposed as a "continue editing"
 * button that goes back.
 */
package com.dorderio.app.fragments.businesscard.main

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import com.dorderio.app.Screen
import com.dorderio.app.model.CardItemType
import com.dorderio.app.model.Size
import com.dorderio.app.utilities.cardImageUrl
import com.dorderio.app.utilities.fieldImageKey
import com.dorderio.app.utilities.hasPaidPlan
import com.dorderio.app.utilities.placeholderBackground
import com.dorderio.app.viewmodel.qrcode.QrViewField
import com.dorderio.app.viewmodel.qrcode.QrViewFieldState
import com.dorderio.app.viewmodel.qrcode.QrViewFieldType
import com.dorderio.app.viewmodel.qrcode.QrViewModel
import com.dorderio.businesscards.R
import com.dorderio.core.base.accentColorOfFragment
import com.dorderio.core.base.contrastRatio
import com.dorderio.core.base.dimenToPixels
import com.dorderio.core.base.dpToPixels
import com.dorderio.core.base.getDisplayMetrics2
import com.dorderio.core.base.getDrawableOfFragment
import com.dorderio.core.base.resolveColorOfFragment
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.loadWithCallback
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.placeholderOf
import com.dorderio.core.util.requestFromFile
import com.dorderio.core.util.requestFromUrl
import com.dorderio.core.util.setBackgroundTint
import com.dorderio.core.util.startsWithHttp
import com.dorderio.core.util.toFile
import com.dorderio.core.util.warn
import com.dorderio.core.util.withBackground
import com.dorderio.core.util.withPlaceholder
import java.util.concurrent.CancellationException

class PreviewCard : ScreenFragment() {

    companion object{

        /**
         * Appends the field's value to list only when the field is present and its value is not
         * blank, so missing or whitespace-only fields add nothing. Quoting is applied before
         * parenthesizing, so a value given both flags, such as Ann, becomes ("Ann").
         */
        fun addFieldText(
            fieldsMap: Map<QrViewField, QrViewFieldState>,
            list: MutableList<String>,
            field: QrViewField,
            quoted: Boolean = false,
            parenthesized: Boolean = false
        ) {
                ((fieldsMap[field]?.value)?.takeUnless { it.isBlank() })?.let {
                    // The original, untrimmed value is added; only the blank check ignores
                    // whitespace.
                    list.add(
                    (if (quoted) "\"" + it + "\"" else
                    it).let { s -> if (parenthesized) "($s)" else s }
                    )
                }
        }

    }




    override val screen: Screen = Screen.CARD_PREVIEW

    private val viewModel: QrViewModel by activityViewModels()
    private val logoCard by FragmentLazyView<View>(this, R.id.cvLogo)
    private val logoImage by FragmentLazyView<ImageView>(this, R.id.ivLogo)
    private val coverImage by FragmentLazyView<ImageView>(this, R.id.ivCover)
    private val profileImage by FragmentLazyView<ImageView>(this, R.id.ivProfile)
    private val nameText by FragmentLazyView<TextView>(this, R.id.tvName)
    private val jobTitleText by FragmentLazyView<TextView>(this, R.id.tvJobTitle)
    private val companyText by FragmentLazyView<TextView>(this, R.id.tvCompanyName)
    private val emailText by FragmentLazyView<TextView>(this, R.id.tvEmail)
    private val phoneText by FragmentLazyView<TextView>(this, R.id.tvPhone)
    private val websiteText by FragmentLazyView<TextView>(this, R.id.tvWebsite)
    val departmentText by FragmentLazyView<TextView>(this, R.id.tvDepartment)
    val accreditationsText by FragmentLazyView<TextView>(this, R.id.tvAccreditations)
    val headlineText by FragmentLazyView<TextView>(this, R.id.tvHeadline)
    val addressText by FragmentLazyView<TextView>(this, R.id.tvAddress)
    val socialContainer by FragmentLazyView<LinearLayout>(this, R.id.llSocial)
    val cardView by FragmentLazyView<View>(this, R.id.cardView)



    /**
     * The card width is in dp and follows the shorter side of the device: screen height in
     * landscape, screen width in portrait. Tablets use 60% capped at 480dp, phones 85% with no
     * cap. For example, a 400dp-wide phone in portrait gives 340dp, and a 900dp-wide tablet in
     * portrait gives min(540, 480) = 480dp.
     */
    private val cardWidth: Float
        get() = if (isLandscape()) {
            if (isTablet)
                minOf( 0.6f * screenHeightDp, 480f) // Tablet landscape
            else
                0.85f * screenHeightDp // Phone landscape
        } else {
            if (isTablet)
                minOf(0.6f * screenWidthDp, 480f) // Tablet portrait
            else
                0.85f * screenWidthDp // Phone portrait
        }

    /**
     * Keeps a fixed 2:3 width-to-height ratio, so a 340dp width gives a 510dp height.
     */
    private val cardHeight: Float get() = cardWidth * 1.5f

    /**
     * Converts raw pixels to dp by dividing by density, so 1080px at density 2.7 gives 400dp.
     */
    private val screenWidthDp: Float
        get() = getDisplayMetrics2().widthPixels / getDisplayMetrics2().density

    private val screenHeightDp: Float
        get() = getDisplayMetrics2().heightPixels / getDisplayMetrics2().density

    /**
     * Hides the editing and QR controls that the shared layout has but the preview does not use.
     * The badge shows only when hasPaidPlan() is false.
     */
    override fun onViewCreated2(savedInstanceState: Bundle?) {
        requireView().findViewById<View>(R.id.bEdit).isVisible = false
        requireView().findViewById<View>(R.id.flQrLoading).isVisible = false
        requireView().findViewById<View>(R.id.ivPreviewStub).isVisible = false
        requireView().findViewById<View>(R.id.ivFluerBadge).isVisible = !hasPaidPlan()
        cardView.apply {
            // The dp sizes are converted to pixels, and the params object is passed back through
            // setLayoutParams so the view lays itself out again with the new size.
            setLayoutParams(layoutParams.apply {
                width = cardWidth.dpToPixels.toInt()
                height = cardHeight.dpToPixels.toInt()
            })
        }
        // A field whose isVisible is null counts as hidden, because it is compared to true. This
        // is a one-time snapshot, so later view-model changes do not refresh the preview.
        val cardById =
            viewModel.readOnlyState.value.fieldStates.filterValues { fieldState -> fieldState.isVisible == true }

            val imageUri = cardById[QrViewField.AddCardImage]

            val imageKey = fieldImageKey(imageUri?.value, QrViewField.AddCardImage)

            // A thumbUrl that starts with http is requested as a URL; any other value is treated
            // as a local file path. When thumbUrl is null, a URL request is still built from that
            // null value.
            val imageReq = imageUri?.thumbUrl?.let { imgUrl ->
                if (imgUrl.startsWithHttp) requestFromUrl(imgUrl)
                else requestFromFile(imgUrl.toFile())
            } ?: requestFromUrl(imageUri?.thumbUrl)

            // With no cover image, a shimmer placeholder is shown. Otherwise a background is sized
            // to an 11:5 ratio of the cover height using integer math, so a 200px height gives a
            // width of 440px.
            if (imageUri?.value.isNullOrEmpty()) {
                imageReq.placeholder(R.drawable.shimmer_lined_image_landscape)
            } else {
                val height = R.dimen.card_cover_height.dimenToPixels
                val width = 11 * height / 5
                imageReq.withBackground(
                    placeholderBackground(
                        activity,
                        Size(width, height),
                        resolveColorOfFragment(this,R.color.card_background)
                    )
                )
            }

        // Once the thumbnail request reports back, the full cover image is loaded over it, so the
        // thumbnail stays visible as the placeholder.
        imageReq.loadWithCallback(coverImage,this) {
            loadCoverImage(imageUri?.value, imageKey)
            }
            val profileImageUrl = cardById[QrViewField.AddPhoto]?.value
            val cardProfileImageKey =
                fieldImageKey(profileImageUrl, QrViewField.AddPhoto)

            // The keyed card-image URL is built only when a photo value exists; otherwise the
            // request gets null.
            val profileImageReq = requestFromUrl(
                profileImageUrl?.let { cardImageUrl(it, cardProfileImageKey) })

            if (imageUri?.value.isNullOrEmpty()) {
                profileImageReq.placeholder(R.drawable.shimmer_avatar)
            } else {
                val height = R.dimen.card_photo_height.dimenToPixels
                profileImageReq.placeholderOf(
                    getDrawableOfFragment(this,R.drawable.shimmer_avatar),
                    true
                )
            }
            // When the callback reports that the keyed load did not complete, loadProfileImage
            // retries with the plain photo URL.
            profileImageReq.loadWithCallback(profileImage,this) { complete ->
                loadProfileImage(profileImageUrl, complete)
            }

            // LOGO
            cardById[QrViewField.AddLogo]?.value.let { logoUrl ->
                if (!logoUrl.isNullOrEmpty()) {
                    // The logo card is shown only when a non-empty logo URL exists, so an absent
                    // logo leaves no empty frame.
                    requestFromUrl(logoUrl).into(logoImage)
                    logoCard.isVisible = true
                } else logoCard.isVisible = false
            }

            // NAME
            nameText.text = formatName(cardById)

            // JOB TITLE
            cardById[QrViewField.JobTitle]?.value.let {
                jobTitleText.isVisible = !it.isNullOrEmpty()
                jobTitleText.text = it
            }

            // COMPANY
            cardById[QrViewField.Company]?.value.let {
                companyText.isVisible = !it.isNullOrEmpty()
                companyText.text = it
            }

            // EMAIL
            cardById[QrViewField.Email]?.value.let {
                emailText.setText(it)
                emailText.isVisible = !it.isNullOrEmpty()
            }

            // PHONE
            cardById[QrViewField.Phone]?.value.let {
                phoneText.setText(it)
                phoneText.isVisible = !it.isNullOrEmpty()
            }
            cardById[QrViewField.CompanyWebsite]?.value.let {
                websiteText.setText(it)
                websiteText.isVisible = !it.isNullOrEmpty()
            }

            cardById[QrViewField.Department]?.value.let {
                departmentText.isVisible = !it.isNullOrEmpty()
                departmentText.text = it
            }

            // Splits on commas, trims each part and drops empty parts, so "CPA, , PMP " becomes
            // "CPA, PMP". The row is hidden when nothing is left.
            val accreditations = cardById[QrViewField.Accreditations]?.value.orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
            accreditationsText.isVisible = accreditations.isNotEmpty()
            accreditationsText.text = accreditations.joinToString(", ")

            cardById[QrViewField.Address]?.value.let { address ->
                addressText.isVisible = !address.isNullOrEmpty()
                addressText.text = address
            }

            cardById[QrViewField.Headline]?.value.let { headline ->
                headlineText.isVisible = !headline.isNullOrEmpty()
                headlineText.text = headline
            }
            // Social rows take every field of the social-URL type plus the calendar link, skipping
            // empty values. They keep the iteration order of fieldStates.
            val socialFields =
                cardById.filter { entry -> (entry.key.type == QrViewFieldType.TEXT_FIELD_SOCIAL_URL || entry.key == QrViewField.CalendarLink) && !entry.value.value.isNullOrEmpty() }

            if (socialFields.isEmpty()) {
                socialContainer.isVisible = false
            } else {
                socialContainer.isVisible = true
                // Clears old rows first so that running this again does not duplicate the items.
                socialContainer.removeAllViews()
                // Fields for which CardItemType.fromField returns null are silently skipped.
                socialFields.forEach { (type, value) ->
                    CardItemType.fromField(type)?.let { cardType -> addSocialItem(cardType, value) }

                }
            }

        val bShare = requireView().findViewById<TextView>(R.id.bShare)
        // The card colour chosen in the view model wins; the fragment accent colour is the fallback.
        val appColor = viewModel.backgroundColor ?: accentColorOfFragment(this)

            bShare.run {
                setText(R.string.continue_editing)
                setBackgroundTint(bShare, appColor)
                // A ratio below 4.5 against white, the WCAG normal-text threshold, means white
                // text would be hard to read on this background, so black is used instead.
                val textColor = if (contrastRatio(appColor, Color.WHITE) < 4.5f) Color.BLACK else Color.WHITE
                setTextColor(textColor)
                setOnClickListener(::onContinueClicked)
            }

    }


    private fun onContinueClicked(view: View) = goBack()

    /**
     * Joins the name parts with single spaces in a fixed order: title, first, "preferred", middle,
     * last, suffix, (maiden), (pronoun). For example, Dr, Ann, Annie, Lee and she/her give Dr Ann
     * "Annie" Lee (she/her). "(No name)" is returned when every part is missing or blank.
     */
    fun formatName(cardDetails: Map<QrViewField, QrViewFieldState>): String {
        val nameList = mutableListOf<String>()

        addFieldText(cardDetails, nameList, QrViewField.Title)
        addFieldText(cardDetails, nameList, QrViewField.FirstName)
        addFieldText(cardDetails, nameList, QrViewField.PreferredName, quoted = true)
        addFieldText(cardDetails, nameList, QrViewField.MiddleName)
        addFieldText(cardDetails, nameList, QrViewField.LastName)
        addFieldText(cardDetails, nameList, QrViewField.Suffix)
        addFieldText(cardDetails, nameList, QrViewField.MaidenName, parenthesized = true)
        addFieldText(cardDetails, nameList, QrViewField.Pronoun, parenthesized = true)

        return nameList.joinToString(" ").ifEmpty { "(No name)" }
   }

    /**
     * A non-http value is loaded straight from the file. An http value is first tried through the
     * keyed card-image URL, and loadCoverFromUrl handles the fallback. A null value loads nothing,
     * which leaves the thumbnail result in place.
     */
    private fun loadCoverImage(imageUri: String?, imageKey: String?) {
        when {
            imageUri != null && !imageUri.startsWithHttp -> {
                requestFromFile(imageUri.toFile())
                    .placeholderOf(coverImage.drawable, false)
                    .into(coverImage)
            }
            imageUri != null -> {
                val cardCoverImageReq = requestFromUrl(cardImageUrl(imageUri, imageKey))
                    .placeholderOf(coverImage.drawable, false)
                cardCoverImageReq.loadWithCallback(coverImage,this) { complete ->
                    loadCoverFromUrl(imageUri, complete)
                }
            }
        }
    }

    /**
     * Falls back to the plain cover URL only when the keyed load reports that it did not complete.
     * The current drawable is kept as the placeholder so the cover does not go blank.
     */
    private fun loadCoverFromUrl(imageUri: String, complete: Boolean) {

            when{
                complete -> return
                else -> { val coverFromUrlReq = requestFromUrl(imageUri).placeholderOf(coverImage.drawable, false)
                    coverFromUrlReq.into(coverImage)
                }
            }


    }

    /**
     * Does nothing for a null URL or a completed load; otherwise it reloads from the plain URL
     * over the current drawable.
     */
    private fun loadProfileImage(profileImageUrl: String?, complete: Boolean) {
        profileImageUrl?.let {
            when {
                complete -> return
                else -> requestFromUrl(profileImageUrl)
                    .placeholderOf(profileImage.drawable, false).into(profileImage)
            }
        }
    }

    /**
     * Returns null on success, or the caught throwable, so a failed item does not stop the
     * remaining rows. The view is inflated with attachToRoot false to get the container's layout
     * params, and it is then added explicitly.
     */
    fun addSocialItem(type: CardItemType, details: QrViewFieldState): Throwable? = try {
        val item = layoutInflater.inflate(R.layout.item_card_social, socialContainer, false)
        val icon = item.findViewById<ImageView>(R.id.ivSocialIcon)
        val text = item.findViewById<TextView>(R.id.tvSocialText)

            val iconRes = type.iconRes
            // An iconRes of 0 means the type has no icon. The row is still added, showing only its
            // text, and a warning is logged.
            if (iconRes != 0) {
                icon.setImageResource(iconRes)
            } else warn("Icon resource not found for ${type.name}")

        text.text = details.value
        socialContainer.addView(item)
        null
    } catch (e: Throwable) {
        // Cancellation must propagate; anything else is logged and returned
        if (e is CancellationException) throw e
        logThrowable(6, e)
        e
    }

    override val layoutRes: Int get() = R.layout.fragment_card_preview



}
