/*
 * Shows the user's credit balance against what unlocking an item needs, with a preview of that
 * item, and then either spends credit on it or sends the user to upgrade or buy credit. onCreate
 * fills the item fields (template, layout format, project, licenseable, index, item id) and the
 * credit amounts from intent extras before calling super.onCreate. onCreateView then sets up the
 * preview, the message text and the click handlers from those fields, and ends with refresh.
 * refresh picks the description and disclaimer texts and shows or hides the credit button by
 * comparing credit with requiredCredit. Spending credit posts an Event for the item and finishes;
 * finish posts a cancellation for a caller item unless creditUsed was set first, and bus events
 * for credit changes or a pro unlock re-run refresh or close the screen.
 */
package com.dorderio.app.activity

import android.graphics.Paint
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.app.DrawerItem
import com.dorderio.app.model.Event
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.Project
import com.dorderio.app.model.Size
import com.dorderio.app.model.Template
import com.dorderio.app.model.TemplateSet
import com.dorderio.app.model.thumbUrl
import com.dorderio.app.network.rememberFallbackUrl
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.Cdn
import com.dorderio.app.utilities.MicroApp
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.RenderSize
import com.dorderio.app.utilities.RoundedTransformation
import com.dorderio.app.utilities.availableCredit
import com.dorderio.app.utilities.checkCredit
import com.dorderio.app.utilities.currentMicroApp
import com.dorderio.app.utilities.hasStockImages
import com.dorderio.app.utilities.isEmbedded
import com.dorderio.app.utilities.isImageApp
import com.dorderio.app.utilities.isPdfEditor
import com.dorderio.app.utilities.isPdfFeatureUnlocked
import com.dorderio.app.utilities.isShutterstockBranded
import com.dorderio.app.utilities.isTemplatesOnly
import com.dorderio.app.utilities.loadPdfPage
import com.dorderio.app.utilities.openCreditPurchase
import com.dorderio.app.utilities.pdfCreditButtonText
import com.dorderio.app.utilities.placeholderDrawable
import com.dorderio.app.utilities.prefersUploadWording
import com.dorderio.app.utilities.previewSize
import com.dorderio.app.utilities.project
import com.dorderio.app.utilities.showGenericError
import com.dorderio.app.utilities.showUpgrade
import com.dorderio.app.utilities.shutterstockMillions
import com.dorderio.app.utilities.trialDays
import com.dorderio.app.utilities.withoutSegment
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.addInsetPadding
import com.dorderio.core.base.applySurfaceStyle
import com.dorderio.core.base.colorHex
import com.dorderio.core.base.colorOf
import com.dorderio.core.base.dp
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.formatString
import com.dorderio.core.base.getPrefString
import com.dorderio.core.base.pluralString
import com.dorderio.core.base.preferences
import com.dorderio.core.base.stringOf
import com.dorderio.core.base.themeBackgroundColor
import com.dorderio.core.base.toActivity
import com.dorderio.core.util.displayMetrics
import com.dorderio.core.util.fetchBitmap
import com.dorderio.core.util.fromJson
import com.dorderio.core.util.intoFor
import com.dorderio.core.util.intoView
import com.dorderio.core.util.isUrl
import com.dorderio.core.util.jsonExtra
import com.dorderio.core.util.load
import com.dorderio.core.util.loadDrawable
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.resizeTo
import com.dorderio.core.util.resizeToDefault
import com.dorderio.core.util.setTextRes
import com.dorderio.core.util.toHtml
import com.dorderio.core.util.toReadableType
import com.dorderio.core.util.withPlaceholder
import com.squareup.picasso.RequestCreator
import de.greenrobot.event.EventBus
import kotlin.math.max

class AvailableCreditActivity : ToolbarActivity() {
    /**
     * Views are looked up lazily on first access with no synchronization, so they must be touched
     * only on the main thread and only once the layout is in place.
     */
    val topHalf: View by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.llTopHalf) }
    val bottomHalf: View by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.llBottomHalf) }
    private val previewImage: ImageView by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.ivPreview) }
    val previewContainer: View by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.clPreview) }
    private val messageText: TextView by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.tvMessage) }
    val learnMoreText: TextView by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.tvLearnMore) }
    val upgradeLayout: View by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.llUpgrade) }
    val buyCreditButton: View by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.bBuyCredit) }
    private val disclaimerText: TextView by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.tvDisclaimer) }
    private val descriptionText: TextView by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.tvDescription) }
    val creditText: TextView by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.tvCredit) }
    val creditButton: TextView by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.bCredit) }

    /**
     * Set from the argPdfFlow extra; together with isPdfEditor and isPdfFeatureUnlocked it chooses
     * between the PDF import wording and the generic wording throughout.
     */
    private var pdfFlow = false
    /**
     * Snapshot of availableCredit, taken in onCreate and re-read on cmdNotifyCreditChanged or from
     * checkCredit before spending.
     */
    private var credit = 0
    /**
     * Stays 1 unless the argRequiredCredit extra is present; credit below this hides the credit
     * button.
     */
    private var requiredCredit: Int = 1
    /**
     * When present it comes before every other thumbnail source, and it also turns off the CDN
     * fallback retry for templates.
     */
    private var previewUrl: String? = null
    private var template: Template? = null
    /**
     * Used only for its width and height, as a source size for the preview when there is no
     * licenseable thumb size.
     */
    private var layoutFormat: LayoutFormat? = null
    private var project: Project? = null
    private var licenseable: Licenseable? = null
    /**
     * -1 means no specific page or set item; preview lookups use max(index, 0), while spending on
     * a project with a negative index targets the whole project instead of one page.
     */
    private var index = -1
    /**
     * 0 means no caller item, so finish posts no cancellation and the credit button may just
     * navigate instead of spending.
     */
    private var itemId = 0

    /**
     * The texts are chosen by priority: licenseable, then the stock image flow, then a template
     * set with several items, then a single template, then an imported PDF project, then the PDF
     * import flow, and finally the generic case.
     */
    private fun refresh() {
        // Gravity and visibility are reset first because refresh runs again on every credit
        // change, and one branch below switches the disclaimer to START.
        disclaimerText.gravity = Gravity.CENTER
        descriptionText.gravity = Gravity.CENTER
        descriptionText.visibility = View.VISIBLE

        // Every branch yields the description text; the branches that yield "" hide the
        // description and show the disclaimer instead.
        descriptionText.text = if (licenseable != null)
            pluralString(R.plurals.p_unlocking_this_image_forever_will_use_d_credits, requiredCredit)
        else if (isTemplateFlowTablet) {
            disclaimerText.setTextRes(R.string.most_images_use_1_credit)
            disclaimerText.visibility = View.VISIBLE
            descriptionText.visibility = View.GONE
            ""
        } else {
            // Only a TemplateSet has items; a plain Template or no template gives 0.
            val size = (template as? TemplateSet)?.items?.size ?: 0

            // For example, a set of 3 templates gets the whole-set wording, while a set of 1 falls
            // through to the single-template wording because template is non-null.
            if (size > 1)
                pluralString(R.plurals.p_unlocking_this_whole_set_of_templates_forever_will_use_d_credits, requiredCredit)
            else if (template != null)
                pluralString(R.plurals.p_unlocking_this_template_forever_will_use_d_credits, requiredCredit)
            else if (project?.isPdf == true && project?.isPendingImport == false)
                formatString(R.string.required_d, requiredCredit)
            else {
                // In the locked PDF flow the disclaimer gives the per-page rule, using 10 as its
                // count, and the description states the cost of this PDF.
                if (pdfFlow && !isPdfFeatureUnlocked) {
                    disclaimerText.text = pluralString(if (prefersUploadWording) R.plurals.p_each_d_page_upload_uses_a_credit else R.plurals.p_each_d_page_import_uses_a_credit, 10)
                    disclaimerText.visibility = View.VISIBLE
                    pluralString(if (prefersUploadWording) R.plurals.p_uploading_and_editing_everything_in_this_pdf_will_use_d_credits else R.plurals.p_importing_this_pdf_will_use_d_credits, requiredCredit)
                } else {
                    // Outside any PDF context, or once the PDF feature is unlocked, the disclaimer
                    // gives the usual per-item cost: 1 credit per image, and 2 per template in the
                    // PRES micro app, otherwise 1.
                    disclaimerText.text = if ((!isPdfEditor && !pdfFlow) || isPdfFeatureUnlocked)
                        if (isImageApp) stringOf(R.string.most_images_use_1_credit)
                        else pluralString(R.plurals.p_most_templates_use_d_credits, if (currentMicroApp() == MicroApp.PRES) 2 else 1)
                    else {
                        // The page-tier text is left-aligned, and the format string is filled with
                        // 10, 11 and 20 as its three numbers.
                        disclaimerText.gravity = Gravity.START
                        formatString(if (prefersUploadWording) R.string.each_d1_page_upload_uses_a_credit_etc_d1_pages_d2_to_d3_pages_etc else R.string.each_d1_page_import_uses_a_credit_etc_d1_pages_d2_to_d3_pages_etc, 10, 11, 20)
                    }

                    disclaimerText.visibility = View.VISIBLE
                    descriptionText.visibility = View.GONE
                    ""
                }
            }
        }

        // The balance is rendered as HTML with its number colored orange.
        creditText.text = pluralString(R.plurals.p_you_have_d_credits, credit, colorHex(colorOf(R.color.orange))).toHtml()

        // For example, credit 0 with requiredCredit 1 hides the button, which leaves only the
        // upgrade and buy-credit options.
        if (credit < requiredCredit)
            hideCreditButton()
        else
            showCreditButton()
    }

    /**
     * True for any licenseable, or when nothing specific is being unlocked and the app is not
     * templates-only but has stock images.
     */
    val isTemplateFlowTablet: Boolean
        get() = licenseable != null || (template == null && project == null && !isTemplatesOnly && hasStockImages)

    /**
     * Works out a source size, waits until the preview view has been measured, then loads a
     * thumbnail sized to the view; it takes a separate path for PDFs still being imported, for
     * templates and for everything else.
     */
    fun loadPreviewImage() {
        // Only imported projects give a page here; an index of -1 maps to the first page, and an
        // index past the end gives null.
        val projectPage = project?.let {
            if (!it.isPendingImport) it.pages.getOrNull(max(index, 0)) else null
        }

        // The source size comes first from the licenseable's thumb size, then from the layout
        // format, then from the project page; it is null when none of these is known.
        val w = licenseable?.thumbSize?.width?.toDouble() ?: (layoutFormat?.width ?: projectPage?.width)?.toDouble()
        val h = licenseable?.thumbSize?.height?.toDouble() ?: (layoutFormat?.height ?: projectPage?.height)?.toDouble()
        // Source image size, replaced by the licenseable's best version size once known
        var imageWidth = w?.toInt() ?: 0
        var imageHeight = h?.toInt() ?: 0

        // Copied into locals so the callbacks below work with fixed values, and so that t can be
        // smart-cast to non-null inside the template branch.
        val t = template
        val i = index
        val previewUrl = previewUrl

        // The block reads the view's width and height, which only hold real values once the view
        // has been laid out.
        previewImage.onLaidOut {
            val imageView = this
            val viewWidth = width
            val viewHeight = height

            // A landscape source is fitted to the view width and anything else to the view height.
            // For example, an 800x600 source in a 300px-wide view gives resize(300, 0), so the
            // height follows the aspect ratio; a view with no size uses the default size.
            fun applySize(creator: RequestCreator): RequestCreator {
                creator.transform(RoundedTransformation(dpToPx(1)))
                if (viewWidth > 0 && imageWidth > imageHeight)
                    creator.resize(viewWidth, 0)
                else if (viewHeight > 0)
                    creator.resize(0, viewHeight)
                else
                    creator.resizeToDefault()
                return creator
            }

            // For a PDF still being imported the pages are loaded first and a page is then
            // rendered; if loading fails, the image is hidden and the placeholder container is
            // shown.
            if (project?.isPendingImport == true) {
                project!!.loadPages(this@AvailableCreditActivity) { loaded ->
                    if (loaded != null) {
                        this@AvailableCreditActivity.loadPdfPage(loaded, max(index, 0), imageView, renderSize = RenderSize.SMALL) { creator, _ ->
                            applySize(creator)
                            // The previous drawable is cleared and no placeholder is set, so
                            // nothing stale shows while the page renders.
                            creator.noPlaceholder().error(R.drawable.example_template)
                            previewImage.setImageDrawable(null)
                            imageView.visibility = View.VISIBLE
                        }
                    } else {
                        imageView.visibility = View.GONE
                        previewContainer.visibility = View.VISIBLE
                    }
                }
            } else {
                imageView.visibility = View.VISIBLE

                // The first available source wins: the explicit preview URL, the licenseable
                // thumb, the chosen set item, the template itself, and finally the project page.
                val thumbUrl = previewUrl
                    ?: licenseable?.thumbUrl
                    ?: (t as? TemplateSet)?.let { set -> set.items.getOrNull(i)?.thumbUrl(set, w, h, scale = 4.0) }
                    ?: t?.thumbUrl(w, h, scale = 4.0)
                    ?: projectPage?.thumbUrl(previewSize(w, h, 4.0), project)

                val creator = load(thumbUrl)
                applySize(creator)

                // Templates get an example drawable on error plus one retry against a fallback
                // URL; other items are handled in the else branch.
                if (t != null) {
                    creator.error(if (isTemplateFlowTablet) R.drawable.example_image else R.drawable.example_template)
                        .intoView(imageView) { success ->
                            visibility = View.VISIBLE

                            // When the image failed to load from a known CDN host, retry with the fallback URL
                            if (!success && Cdn.hosts.values.any { thumbUrl?.startsWith(it) == true }) {
                                // No fallback is tried when an explicit previewUrl was given,
                                // because that URL did not come from the template or page.
                                val fallbackUrl = if (previewUrl != null) null
                                else (t as? TemplateSet)?.let { set -> set.items.getOrNull(i)?.thumbUrl(set, w, h, true, 4.0) }
                                    ?: (if (projectPage != null) projectPage.thumbUrl(previewSize(w, h, 4.0), fallback = true)
                                    else t.thumbUrl(w, h, true, 4.0))

                                if (fallbackUrl != null) {
                                    // The retry applies the same orientation-based sizing rule as
                                    // applySize.
                                    val fallbackCreator = load(fallbackUrl).transform(RoundedTransformation(dpToPx(1)))

                                    if (viewWidth > 0 && imageWidth > imageHeight)
                                        fallbackCreator.resize(viewWidth, 0)
                                    else if (viewHeight > 0)
                                        fallbackCreator.resize(0, viewHeight)
                                    else
                                        fallbackCreator.resizeToDefault()

                                    fallbackCreator.error(if (isTemplateFlowTablet) R.drawable.example_image else R.drawable.example_template)
                                        .intoFor(this, context) { loaded ->
                                            if (thumbUrl != null && loaded)
                                                // The mapping from the failed URL to the working
                                                // fallback is stored only when the fallback actually
                                                // loaded.
                                                rememberFallbackUrl(this@AvailableCreditActivity, thumbUrl, fallbackUrl)
                                        }
                                }
                            }
                        }
                } else {
                    // For a licenseable, a successful thumbnail is then replaced by a larger
                    // version of the image; a failed load hides the image and shows the container.
                    creator.intoFor(imageView, context?.toActivity() as? AvailableCreditActivity) { success ->
                        if (success) {
                            imageView.visibility = View.VISIBLE

                            if (licenseable != null) {
                                // The best large version's size, or else the thumb size, replaces
                                // the first guess so that the orientation check uses the real
                                // dimensions.
                                val version = licenseable?.getBestLargeVersion()
                                val size = version?.size ?: licenseable?.thumbSize

                                if (size != null) {
                                    imageWidth = size.width.toInt()
                                    imageHeight = size.height.toInt()
                                }

                                // Uses the best version's URL when there is one; otherwise the
                                // licenseable URL with its "/tab/" segment removed.
                                val url = version?.url ?: licenseable?.url?.withoutSegment("/tab/")
                                val sizedCreator = load(url).transform(RoundedTransformation(dpToPx(1)))

                                // With a known size, the larger image is resized to the view and
                                // the thumbnail already on screen serves as its placeholder, so
                                // the preview never goes blank.
                                if (imageWidth > 0 && imageHeight > 0) {
                                    if (imageWidth > imageHeight)
                                        sizedCreator.resize(viewWidth, 0)
                                    else
                                        sizedCreator.resize(0, viewHeight)

                                    sizedCreator.withPlaceholder(
                                        if (success) previewImage.drawable
                                        else placeholderDrawable(this@AvailableCreditActivity, Size(imageWidth, imageHeight))
                                    ).centerCrop(Gravity.TOP or Gravity.START).into(previewImage)
                                } else {
                                    // With no usable size, the bitmap is fetched first to measure
                                    // it, fitted into the current view size, and then loaded again
                                    // at that fitted size.
                                    load(url).fetchBitmap(this) { bitmap ->
                                        if (bitmap != null) {
                                            val fitted = Licenseable.Version.fitInto(bitmap, Size(previewImage.width, previewImage.height), licenseable)

                                            load(url).withPlaceholder(
                                                if (success) previewImage.drawable else placeholderDrawable(this@AvailableCreditActivity, fitted)
                                            ).resizeTo(fitted.width, fitted.height).centerCrop(Gravity.TOP or Gravity.START).into(previewImage)
                                        }
                                    }
                                }
                            }
                        } else {
                            imageView.visibility = View.GONE
                            previewContainer.visibility = View.VISIBLE
                        }
                    }
                }
            }
        }
    }

    /**
     * The label reflects what is being unlocked; in a locked PDF context with a caller item,
     * pdfCreditButtonText is used.
     */
    fun showCreditButton() {
        creditButton.setTextRes(when {
            licenseable != null -> R.string.unlock_image
            template != null -> R.string.unlock_template
            (!pdfFlow && (!isPdfEditor || itemId == 0)) || isPdfFeatureUnlocked -> R.string.use_credit
            else -> pdfCreditButtonText
        })

        creditButton.setOnClickListener {
            // With no item and no caller item id, no credit is spent: the button only navigates to
            // images, create or the PDF page, then closes.
            if (licenseable == null && template == null && project == null && itemId == 0) {
                if (isTemplateFlowTablet)
                    EventBus.getDefault().post(DrawerItem.IMAGES)
                else {
                    if (isPdfEditor && !isPdfFeatureUnlocked) {
                        // Here finish runs in the redirect callback, and the return skips the
                        // immediate finish below.
                        RedirectTarget.PDF.open(this) { finish() }
                        return@setOnClickListener
                    }

                    if (!isEmbedded)
                        EventBus.getDefault().post(if (isImageApp) DrawerItem.IMAGES else DrawerItem.CREATE)
                }

                finish()
            } else if (progressVisibility != View.VISIBLE) {
                progressVisibility = View.VISIBLE

                // The balance is checked again before spending: a null result shows an error, and
                // a balance that has dropped too low hides the button.
                checkCredit { newCredit ->
                    if (newCredit != null) {
                        credit = newCredit

                        if (newCredit < requiredCredit)
                            hideCreditButton()
                        else {
                            // The analytics pair names the kind of item and its id; for example, a
                            // template with id 42 gives ("template", "42").
                            val usage = when {
                                licenseable != null -> "image" to licenseable!!.licenseId
                                template != null -> "template" to template!!.id.toString()
                                project?.isPendingImport == false -> "project" to project!!.remoteId
                                else -> "import" to "pdf"
                            }

                            Analytics.track("use_credit", mapOf(usage))

                            // Each item kind has its own command; a project with index < 0 sends
                            // the whole project, and otherwise sends pages[index].
                            if (licenseable != null)
                                Event("cmdUseCreditOnLicenseable", previewUrl, itemId, item = licenseable).post()
                            else if (template != null)
                                Event("cmdUseCreditOnTemplate", previewUrl, itemId, item = template, position = index).post()
                            else if (project?.isPendingImport == false)
                                Event("cmdUseCreditOnProject", previewUrl, itemId, item = if (index < 0) project else project!!.pages[index]).post()
                            else
                                Event("cmdUseCreditOnItem", previewUrl, itemId).post()

                            // Set before finish so that the overridden finish does not also post
                            // cmdUseCreditCancelled.
                            creditUsed = true
                            finish()
                        }
                    } else
                        showGenericError()

                    // The progress indicator is hidden on every outcome, including the error.
                    progressVisibility = View.GONE
                }
            }
        }

        creditButton.visibility = View.VISIBLE
    }

    fun hideCreditButton() {
        creditButton.visibility = View.GONE
    }

    override val layoutResId: Int get() = R.layout.activity_available_credit

    override val statusBarColor: Int get() = themeBackgroundColor()

    override val navigationBarColor: Int get() = themeBackgroundColor()

    /**
     * Expects the fields to be filled by onCreate; it sets up the preview, picks the message text,
     * wires the upgrade and buy buttons, and finally calls refresh.
     */
    override fun onCreateView(savedInstanceState: Bundle?) {
        toolbar?.applySurfaceStyle()
        topHalf.addInsetPadding(true, false)
        bottomHalf.addInsetPadding(true)

        // Evaluated once here and captured by the upgrade click handler.
        val templateFlowTablet = isTemplateFlowTablet

        // The stock image flow starts with an example image, which a licenseable preview later
        // replaces.
        if (templateFlowTablet)
            loadDrawable(R.drawable.example_image).transform(RoundedTransformation(dp(1).toInt())).into(previewImage)

        // With no specific item, the image shows outside PDF contexts or once the PDF feature is
        // unlocked; otherwise the placeholder container shows.
        if (template == null && project == null && licenseable == null) {
            if ((!isPdfEditor && !pdfFlow) || isPdfFeatureUnlocked)
                previewImage.visibility = View.VISIBLE
            else
                previewContainer.visibility = View.VISIBLE
        } else {
            // A pending import keeps the image INVISIBLE, holding its space, until the render
            // callback makes it visible.
            previewImage.visibility = if (project?.isPendingImport == true) View.INVISIBLE else View.VISIBLE

            // Pages are loaded first when the project has none, so that loadPreviewImage can find
            // a page to show.
            if (project?.pages?.isEmpty() == true)
                project?.loadPages(this) { loadPreviewImage() }
            else
                loadPreviewImage()
        }

        val days = trialDays()
        val millions = shutterstockMillions()

        // The message follows the same item priority as refresh, and trial wording is used only
        // when days > 0.
        if (templateFlowTablet) {
            if (!isShutterstockBranded)
                messageText.setTextRes(R.string.unlimited_access_to_millions_of_professional_partner_stock_images)
            else if (millions > 0)
                messageText.text = pluralString(R.plurals.p_unlimited_access_to_over_d_million_professional_shutterstock_images, millions)
            else
                messageText.setTextRes(R.string.unlimited_access_to_over_x_shutterstock_images)
        } else if (project?.isPdf == true && project?.isPendingImport == false) {
            messageText.setTextRes(R.string.upgrade_your_pdf_editor_for_unlimited_imports_and_downloads)
        } else if ((!isPdfEditor && !pdfFlow) || template == null || isPdfFeatureUnlocked) {
            if ((!isPdfEditor && !pdfFlow) || isPdfFeatureUnlocked) {
                if (days > 0 && isImageApp)
                    // max(1, millions) keeps the plural count at least 1 when the count is 0 or
                    // unknown.
                    messageText.text = pluralString(R.plurals.p_s2_for_d1_days, days, pluralString(R.plurals.p_million_shutterstock_images, max(1, millions)))
                else if (isImageApp)
                    messageText.text = pluralString(R.plurals.p_million_shutterstock_images, max(1, millions))
                else if (days > 0)
                    messageText.text = pluralString(R.plurals.p_unlock_all_templates_for_d_days, days)
                else
                    messageText.setTextRes(R.string.unlock_all_templates)
            } else
                messageText.setTextRes(if (prefersUploadWording) R.string.upload_and_edit_everything_with_no_limitations else R.string.import_and_edit_pdfs_with_no_limitations)
        } else
            messageText.setTextRes(R.string.edit_pdfs_and_unlock_all_templates_with_no_limitations)

        // On landscape screens at 320 dpi or less, the message is shrunk to 16sp.
        if (isLandscape() && displayMetrics().densityDpi <= 320)
            messageText.textSize = 16f

        learnMoreText.paintFlags = learnMoreText.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        upgradeLayout.applySurfaceStyle()

        upgradeLayout.setOnClickListener {
            val reason = if (licenseable != null)
                "Find out more to use paid " + (licenseable?.contentType?.toReadableType() ?: "image")
            else if (template != null)
                "Find out more to pick premium template"
            else if (project?.isPdf == true)
                if (project?.isPendingImport == false) "Find out more to download PDF" else "Find out more to import PDF"
            else
                "Find out more"

            // The trial offer is skipped in stock, PDF and PDF-editor contexts, and whenever there
            // are no trial days.
            val skipTrialOffer = templateFlowTablet || project?.isPdf == true || isPdfEditor || pdfFlow || days == 0
            showUpgrade(reason, skipTrialOffer, templateFlowTablet)
        }

        buyCreditButton.setOnClickListener {
            // Buying is blocked while a credit check is in progress.
            if (progressVisibility != View.VISIBLE) {
                val reason = if (licenseable != null)
                    "Use paid " + (licenseable?.contentType?.toReadableType() ?: "image")
                else if (template != null)
                    "Pick premium template"
                else if (project?.isPdf == true)
                    if (project?.isPendingImport == false) "Download PDF" else "Import PDF"
                else
                    "More credit"

                openCreditPurchase(reason)
            }
        }

        refresh()
    }

    /**
     * The intent extras are read before super.onCreate so that every field is set before any view
     * code runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        pdfFlow = intent.getBooleanExtra("argPdfFlow", false)
        credit = availableCredit

        if (intent.hasExtra("argRequiredCredit"))
            requiredCredit = intent.getIntExtra("argRequiredCredit", requiredCredit)

        previewUrl = intent.getStringExtra("argPreviewUrl")

        // The extra is parsed only when it looks like a JSON object; a TemplateSet is tried first,
        // then a plain Template.
        intent.getStringExtra("argTemplate")?.let {
            if (it.startsWith('{') && it.endsWith('}'))
                template = fromJson<TemplateSet>(it) ?: fromJson<Template>(it)
        }

        // Read as JSON; it feeds only the source size used for the preview.
        if (intent.hasExtra("argLayoutFormat")) {
            layoutFormat = intent.jsonExtra<LayoutFormat>("argLayoutFormat")
        }

        if (intent.hasExtra("argProject"))
            project = intent.project
        else if (pdfFlow && intent.hasExtra("argUrlString")) {
            val urlString = intent.getStringExtra("argUrlString")

            // A URL is mapped to the PDF file path cached under a key built from it; any other
            // string is used directly as the file path.
            val (uriString, filePath) = urlString?.takeIf { it.isUrl }?.let {
                it to preferences().getPrefString("prefsKeyPdfFilePathForUrl_$it")
            } ?: Pair("", urlString)

            // A project is built only when a file path was found, so a URL that was never cached
            // leaves project null.
            if (!filePath.isNullOrEmpty())
                project = Project.fromPdf(uriString = uriString, pdfPath = filePath)
        }

        if (intent.hasExtra("argLicenseable"))
            licenseable = intent.jsonExtra<Licenseable>("argLicenseable")

        index = intent.getIntExtra("index", index)
        itemId = intent.getIntExtra("item", itemId)

        super.onCreate(savedInstanceState)
    }

    /**
     * Records that credit was spent, so that closing the screen does not report a cancellation.
     */
    private var creditUsed = false

    /**
     * The cancellation is posted only for a caller item and only when no credit was used, and this
     * includes closing after a pro unlock.
     */
    override fun finish() {
        super.finish()

        if (!creditUsed && itemId != 0)
            Event("cmdUseCreditCancelled", itemId).post()
    }

    /**
     * A credit change re-reads the balance and redraws the texts and button; a pro unlock just
     * closes the screen.
     */
    override fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdNotifyCreditChanged" -> {
                credit = availableCredit
                refresh()
                progressVisibility = View.GONE
            }
            "cmdNotifyProUnlocked" -> {
                finish()
            }
        }
    }
}
