/*
 * Shows an account-setup screen that previews a business or personal card and lets the user pick
 * its color. onCreate reads the flow flags from the arguments, then onViewCreated2 sets the shared
 * QrViewModel's mode, loads the logo and hero image, loads the card texts off the main thread and
 * embeds a color picker child. Picked colors arrive as bus events and are written both to the view
 * model and to the card through applyCardColor. onSubmit logs the chosen color and opens either
 * the digital card screen or the logo creator, passing on the same four arguments.
 */
package com.dorderio.app.fragments.tour

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Screen
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.UserType
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.animateHeight
import com.dorderio.app.utilities.appendPath
import com.dorderio.app.utilities.currentCompany
import com.dorderio.app.utilities.isBusinessAccount
import com.dorderio.app.utilities.showPlaceholder
import com.dorderio.app.viewmodel.qrcode.QrViewField
import com.dorderio.app.viewmodel.qrcode.QrViewMode
import com.dorderio.app.viewmodel.qrcode.QrViewModel
import com.dorderio.businesscards.R
import com.dorderio.core.base.AppHooks
import com.dorderio.core.base.accentColorOfFragment
import com.dorderio.core.base.colorToHexOpaque
import com.dorderio.core.base.contrastRatio
import com.dorderio.core.base.darkness
import com.dorderio.core.base.defaultBackgroundColorOfFragment
import com.dorderio.core.base.defaultPreferences
import com.dorderio.core.base.dpToPixels
import com.dorderio.core.base.isVeryLight
import com.dorderio.core.base.putInt2
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.fetchBitmap
import com.dorderio.core.util.intoWithCallback
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.picasso
import com.dorderio.core.util.putArgs
import com.dorderio.core.util.setBackgroundRes
import com.dorderio.core.util.setBackgroundTint
import com.dorderio.core.util.setImageRes
import com.dorderio.core.util.setImageTint
import com.dorderio.core.util.setTextColorInt
import com.dorderio.core.util.toPreviewUrl
import com.dorderio.core.util.withPlaceholder
import com.google.android.material.card.MaterialCardView
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.abs

class BusinessCardIntro : AccountSetupScreen() {

    /**
     * Each view is looked up by id through FragmentLazyView, in whichever layout layoutRes chose.
     */
    private val firstLayer by FragmentLazyView<View>(this, R.id.vFirstLayer)
    private val secondLayer by FragmentLazyView<View>(this, R.id.vSecondLayer)
    private val cardTemplate by FragmentLazyView<MaterialCardView>(this, R.id.cvTemplate)
    private val logo by FragmentLazyView<ImageView>(this, R.id.ivLogo)
    private val wideLogo by FragmentLazyView<ImageView>(this, R.id.ivWideLogo)
    private val heroImage by FragmentLazyView<ImageView>(this, R.id.ivHeroImage)
    private val cardTitle by FragmentLazyView<TextView>(this, R.id.tvCardTitle)
    private val cardHeader by FragmentLazyView<TextView>(this, R.id.tvCardHeader)
    private val cardSubHeader by FragmentLazyView<TextView>(this, R.id.tvCardSubHeader)
    private val divider by FragmentLazyView<View>(this, R.id.vDivider)
    private val locked by FragmentLazyView<View>(this, R.id.ivLocked)

    /**
     * Scoped to the activity, so the mode, wide-logo flag and background color set here are shared
     * with the other fragments of the same activity.
     */
    private val viewModel: QrViewModel by activityViewModels()

    override val screen: Screen = Screen.BUSINESS_CARD_INTRO
    /**
     * Stays -1 unless the arguments carry argSelectedUserType, since onCreate passes the current
     * value as the default.
     */
    var selectedUserType: Int = -1
    var digitalCardFlow = false

    /**
     * With selectedUserType at -1 only the account check can make this true.
     */
    fun isBusinessCard() = selectedUserType == UserType.BUSINESS.ordinal || isBusinessAccount

    fun applyCardColor(color: Int) {
        setBackgroundTint(firstLayer, color)
        setBackgroundTint(secondLayer, color)
        cardTemplate.setCardBackgroundColor(color)
        // Outline the card when its color is too close to the background
        cardTemplate.strokeWidth = if (abs(darkness(color) - darkness(defaultBackgroundColorOfFragment(this))) < 0.1f) dpToPixels(1).toInt() else 0
        // A contrast below 4.5:1 against white switches the text to black; a white card has a 1:1
        // ratio, so its text turns black.
        val textColor = if (contrastRatio(color, Color.WHITE) < 4.5f) Color.BLACK else Color.WHITE
        cardTitle.setTextColorInt(textColor)
        cardHeader.setTextColorInt(textColor)
        cardSubHeader.setTextColorInt(textColor)
        divider.setBackgroundRes(if (color.isVeryLight()) R.color.card_template_divider_light else R.color.card_template_divider_dark)
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated2(state: Bundle?) {
        val qrViewMode = if (isBusinessCard()) QrViewMode.BusinessCard else QrViewMode.PersonalCard
        viewModel.setMode(qrViewMode)

        setNextEnabled(true)
        // The lock icon is visible only for modes whose showsLogo() is true.
        locked.visibility = if (qrViewMode.showsLogo()) View.VISIBLE else View.GONE

        val company = currentCompany
        // The share URL counts as a custom logo only when it differs from the company logo; when
        // they match it becomes null and the company branches below decide.
        val currentLogo = viewModel.getShareUrl()?.takeIf { it != company?.logoUrl }
        // Appended as a path segment to the image URLs so that a size-specific variant is
        // requested first.
        val size = when {
            isTablet -> "/tab/"
            else -> "/mobile/"
        }
        val currentLogoUrl = currentLogo?.let { it.appendPath(size) }
        // The branches run in order: custom wide logo, custom normal logo, no company logo, trial
        // expiry, SVG logo, and finally a bitmap fetch to decide whether the logo is wide.
        if (currentLogoUrl != null && viewModel.readOnlyState.value.wideLogo) {
            logo.visibility = View.INVISIBLE
            cardTitle.visibility = View.GONE
            wideLogo.visibility = View.VISIBLE
            picasso
                .load(currentLogoUrl)
                .intoWithCallback(wideLogo, this) { loadedOk ->
                    // Fall back to the original image if the sized one fails
                    if (!loadedOk) {
                        picasso
                            .load(currentLogo)
                            .into(wideLogo)
                    }
                }
        } else if (currentLogoUrl != null)
            picasso
                .load(currentLogoUrl)
                .placeholder(R.drawable.logo_placeholder)
                .intoWithCallback(logo, this) { loadedOk ->
                    if (!loadedOk) {
                        picasso
                            .load(currentLogo)
                            .placeholder(R.drawable.logo_placeholder)
                            .into(logo)
                    }
                }
        else if (company?.logoUrl == null) {
            // Business cards get the sample logo tinted with the accent color; personal cards get
            // the other drawable with a transparent tint.
            logo.setImageRes(if (isBusinessCard()) R.drawable.card_sample_logo else 2131232127)
            logo.setImageTint(if (isBusinessCard()) accentColorOfFragment else Color.TRANSPARENT)
        } else if (company.hasTrialExpiry)
            logo.showPlaceholder()
        else if (company.logoUrl.orEmpty().endsWith(".svg", true))
            // SVG logo URLs are never loaded here and show the placeholder instead.
            logo.showPlaceholder()
        else
            picasso.load(company.logoUrl).fetchBitmap(this) { fetchedBitmap ->
                // Wide logos take the whole card width
                if (fetchedBitmap != null && fetchedBitmap.width.toFloat() / fetchedBitmap.height > 1.1f) {
                    viewModel.setWideLogo()
                    // White is forced only when the user has not picked a custom color, so an
                    // earlier choice is kept.
                    if (viewModel.readOnlyState.value.customBackgroundColor == null) {
                        viewModel.setBackgroundColor(Color.WHITE)
                        applyCardColor(Color.WHITE)
                        BusEvent("cmdSilentUpdate", null, this@BusinessCardIntro.hashCode(), null, bundleOf("item" to -1)).post()
                    }
                    logo.visibility = View.INVISIBLE
                    cardTitle.visibility = View.GONE
                    wideLogo.visibility = View.VISIBLE
                    // Starts the height animation from the height set in the layout params.
                    wideLogo.animateHeight(fromHeight = wideLogo.layoutParams.height)
                } else
                    logo.showPlaceholder()
            }
        // A null icon means the icon is hidden, so no placeholder is set on any hero load below.
        val placeholderIcon = when {
            viewModel.readOnlyState.value.isIconHidden -> null
            isBusinessCard() -> R.drawable.card_sample_hero
            else -> R.drawable.card_sample_hero_personal
        }
        if (placeholderIcon != null)
            heroImage.setImageRes(placeholderIcon)
        else {
            // Without a placeholder the hero wraps its content and fits centered, so a loaded
            // image keeps its aspect ratio.
            heroImage.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            heroImage.scaleType = ImageView.ScaleType.FIT_CENTER
        }
        // The hero URL comes from the AddCardImage field's preview URL; as with the logo, the
        // sized URL is tried first and the unsized one is the fallback.
        val heroImagePreviewUrl = viewModel.fields[QrViewField.AddCardImage]?.value?.toPreviewUrl()
        val heroImageUrl = heroImagePreviewUrl?.let { it.appendPath(size) }
        if (heroImageUrl != null) {
            picasso
                .load(heroImageUrl)
                .apply { if (placeholderIcon != null) placeholder(placeholderIcon) }
                .intoWithCallback(heroImage, this) { loadedOk ->
                    if (!loadedOk) {
                        picasso
                            .load(heroImagePreviewUrl)
                            .apply { if (placeholderIcon != null) placeholder(placeholderIcon) }
                            .into(heroImage)
                    }
                }
        } else if (placeholderIcon == null)
            // The hero is hidden only when there is neither an image URL nor a placeholder to
            // show.
            heroImage.visibility = View.GONE

        viewLifecycleOwner.lifecycleScope.launch {
            // Texts are read off the main thread and applied back on the view's lifecycle scope, so the
            // launch is cancelled if the view's owner is destroyed.
            val (titleText, headerText, subHeaderText) = withContext(ioDispatcher) {
                viewModel.loadTexts()
            }

            cardTitle.text = titleText
            cardHeader.text = headerText
            cardSubHeader.text = subHeaderText
        }

        // Color priority is the custom color, then AppHooks.selectedId, then the fragment's accent
        // color; onSubmit uses the same chain.
        val color = viewModel.readOnlyState.value.customBackgroundColor ?: AppHooks.selectedId ?: accentColorOfFragment
        applyCardColor(color)

        // On recreation the fragment manager restores the child picker, so it is added only on
        // first creation to avoid a second copy.
        if (state == null) {
            val colorPicker = Screen.PULL_OUT_COLOR_PICKER.create()
            colorPicker.putArgs(
                "argColors" to resources.getIntArray(R.array.card_colors),
                "argBrandKitContext" to BrandKitContext.USER_ASSETS.ordinal,
                "item" to color
            )
            showChild(colorPicker, R.id.childContainer, addToBackStack = false, isScreen = false)
        }

        if (state == null)
            // Written only on first creation, under the same condition as the picker.
            defaultPreferences().putInt2("prefsKeyWhatsNewInReleaseVersionShown", 5)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both flags fall back to their defaults when there are no arguments.
        digitalCardFlow = arguments?.getBoolean("argDigitalCardFlow") ?: false
        selectedUserType = arguments?.getInt("argSelectedUserType", selectedUserType) ?: selectedUserType
    }

    override fun onEventMainThread(event: BusEvent) {
        // The picked color travels in the event's count field; every other command is handled by
        // the base class.
        if (event.command == "cmdColorSelected") {
            val color = event.count
            viewModel.setBackgroundColor(color)
            applyCardColor(color)
        } else
            super.onEventMainThread(event)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Consumes the close item after hiding the submit action.
            R.id.close -> {
                setSubmitVisible(false)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onSubmit() {
        // The "default_" prefix separates a fallback color from a picked one in the logged value.
        val colorValue = viewModel.readOnlyState.value.customBackgroundColor?.colorToHexOpaque()
            ?: "default_" + (AppHooks.selectedId ?: accentColorOfFragment).colorToHexOpaque()
        Analytics.logEvent("card_color", mapOf("value" to colorValue, "reason" to reason))
        val digitalCardFlow = arguments?.getBoolean("argDigitalCardFlow") ?: false
        // Business cards without an own company logo go through the logo creator first
        val hasCompanyLogo = viewModel.readOnlyState.value.viewMode != QrViewMode.BusinessCard ||
            currentCompany?.takeIf { it.logoUrl != it.publicParentCompany?.logoUrl }?.logoUrl?.toPreviewUrl() != null
        if (hasCompanyLogo) {
            // Both destinations get the same selected user type, enterprise flag, color (resolved
            // by the same chain as above) and flow flag.
            val emailArg = Screen.DIGITAL_CARD.create().apply {
                putArgs(
                    "argSelectedUserType" to selectedUserType,
                    "argEnterprise" to (arguments?.getBoolean("argEnterprise") ?: false),
                    "argSelectedColor" to (viewModel.readOnlyState.value.customBackgroundColor ?: AppHooks.selectedId ?: accentColorOfFragment),
                    "argDigitalCardFlow" to digitalCardFlow
                )
            }
            openFragment(emailArg)
        } else {
            openFragment(Screen.LOGO_CREATOR.create().apply {
                putArgs(
                    "argSelectedUserType" to selectedUserType,
                    "argEnterprise" to (arguments?.getBoolean("argEnterprise") ?: false),
                    "argSelectedColor" to (viewModel.readOnlyState.value.customBackgroundColor ?: AppHooks.selectedId ?: accentColorOfFragment),
                    "argDigitalCardFlow" to digitalCardFlow
                )
            })
        }
    }

    override val layoutRes: Int
        get() = if (parentFragment != null) R.layout.fragment_business_card_intro_content else R.layout.fragment_business_card_intro

    override val menuRes: Int
        get() = if (digitalCardFlow) -2 else R.menu.close
}
