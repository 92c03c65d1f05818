/*
 * Runs the last print-ordering step: it plays looping tutorial videos in a switcher, shows a
 * status panel for a PDF proof made by DownloadProjectService, and, in final review, requires two
 * checkboxes before moving on to the delivery screen. onCreate fills the state fields from the
 * intent and saved state before super.onCreate runs. Taps and event-bus messages (downloaded,
 * progress, failed) change success, status, requestedProof and pendingProof, and each change is
 * followed by updateStatusView to redraw the panel. onSaveInstanceState writes that state back so
 * it survives recreation.
 */
package com.dorderio.app.activity.main

import android.Manifest
import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.SparseArray
import android.util.SparseBooleanArray
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import android.widget.ViewSwitcher

import androidx.core.util.set

import com.dorderio.app.Dorderio
import com.dorderio.app.model.Event
import com.dorderio.app.model.FileAction
import com.dorderio.app.model.FileTransferEvent
import com.dorderio.app.model.Margins
import com.dorderio.app.model.PrintOrder
import com.dorderio.app.model.Project
import com.dorderio.app.model.updateProjectInCaches
import com.dorderio.app.network.DownloadProjectService
import com.dorderio.app.network.Format
import com.dorderio.app.network.NotificationService
import com.dorderio.app.utilities.Constants
import com.dorderio.app.utilities.alwaysProcessOnServer
import com.dorderio.app.utilities.isSubscribed
import com.dorderio.app.utilities.openFile
import com.dorderio.app.utilities.openSupportEmail
import com.dorderio.app.utilities.projectFromIntent
import com.dorderio.app.utilities.showDialogMessage
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.accentColor
import com.dorderio.core.base.appPackageName
import com.dorderio.core.base.color
import com.dorderio.core.base.fadeIn
import com.dorderio.core.base.findActivity
import com.dorderio.core.base.format
import com.dorderio.core.base.htmlEncoded
import com.dorderio.core.base.iconColorActive
import com.dorderio.core.base.res
import com.dorderio.core.base.runDelayed
import com.dorderio.core.util.SelectableLinkMovementMethod
import com.dorderio.core.util.checkOrRequestPermissions
import com.dorderio.core.util.fromJson
import com.dorderio.core.util.intentFor
import com.dorderio.core.util.isUrl
import com.dorderio.core.util.parseHtml
import com.dorderio.core.util.putJson
import com.dorderio.core.util.setBackgroundRes
import com.dorderio.core.util.setImageRes
import com.dorderio.core.util.setImageTint
import com.dorderio.core.util.setTextRes
import com.dorderio.core.util.showToast
import com.dorderio.core.util.showToastOnUiThread
import com.dorderio.core.util.startServiceCompat
import com.dorderio.core.util.toJson
import com.dorderio.core.util.toUri
import com.dorderio.core.util.updateVisibility
import com.dorderio.core.util.wasPermissionJustDenied
import com.google.android.material.snackbar.Snackbar

import java.io.File

/**
 * Shows the print tutorials, lets the user download a PDF proof of the design and accept the terms before ordering.
 */
class OrderPrintProofActivity : ToolbarActivity() {
    /**
     * Replaced by the fully loaded project when startDownload finds no pages to print.
     */
    lateinit var project: Project
    lateinit var order: PrintOrder
    /**
     * Indices into project.pages that will be printed. An empty array makes startDownload load the
     * full project first.
     */
    lateinit var pages: IntArray
    var bleed: Margins? = null
    var slug: Margins? = null
    /**
     * When true, startDownload calls withBleed with no explicit bleed or slug margins.
     */
    var mirrorEdges = false

    /**
     * Taken from the intent. It controls whether the checkboxes and review button appear, what the
     * continue button says, and whether the download starts by itself.
     */
    var finalReview = false
    /**
     * Set when the download service is started and cleared on the downloaded or failed event.
     * While set, startDownload will not start a second download.
     */
    var pendingProof = false
    /**
     * Set when the user taps the status panel. When the download finishes, that tap is replayed so
     * the file opens without a second tap.
     */
    var requestedProof = false
    /**
     * True while the continue action waits for a URL. Dismissing the progress dialog clears it.
     */
    var awaitingDownload = false

    /**
     * Once true, finish() no longer overwrites the result with RESULT_CANCELED.
     */
    var resultSet = false

    /**
     * Three states: null means not started or in progress, true means done, false means failed.
     */
    var success: Boolean? = null
    var urlString: String? = null
    var item: String? = null
    /**
     * The last progress or failure event. finish() uses its notificationId to cancel the download
     * notification.
     */
    var status: FileTransferEvent? = null

    /**
     * Both arrays are keyed by the tutorial's child index in the switcher.
     */
    val videoPreparing = SparseBooleanArray()
    val videoReady = SparseBooleanArray()
    /**
     * Keyed by view id, so starting a new pulse on a view can cancel the one still running on it.
     */
    val animators = SparseArray<Animator>()

    private val indicatorLayout: ViewGroup by lazy(LazyThreadSafetyMode.NONE) { findView(R.id.llIndicator) }
    val tutorialSwitcher: ViewSwitcher by lazy(LazyThreadSafetyMode.NONE) { findView(R.id.vsTutorials) }
    val termsText by lazy(LazyThreadSafetyMode.NONE) { findView<TextView>(R.id.tvTerms) }
    val satisfiedLayout by lazy(LazyThreadSafetyMode.NONE) { findView<View>(R.id.llSatisfied) }
    val satisfiedCheckBox by lazy(LazyThreadSafetyMode.NONE) { findViewById<CompoundButton?>(R.id.cbSatisfied) }
    val termsLayout by lazy(LazyThreadSafetyMode.NONE) { findView<View>(R.id.llTerms) }
    val termsCheckBox by lazy(LazyThreadSafetyMode.NONE) { findViewById<CompoundButton?>(R.id.cbTerms) }
    val reviewButton by lazy(LazyThreadSafetyMode.NONE) { findView<View>(R.id.bReview) }
    val statusLayout by lazy(LazyThreadSafetyMode.NONE) { findView<View>(R.id.rlStatus) }
    val loadingProgress by lazy(LazyThreadSafetyMode.NONE) { findView<View>(R.id.progressLoading) }
    val lockedIcon by lazy(LazyThreadSafetyMode.NONE) { findView<View>(R.id.ivLocked) }
    private val icon by lazy(LazyThreadSafetyMode.NONE) { findView<ImageView>(R.id.ivIcon) }
    private val messageText by lazy(LazyThreadSafetyMode.NONE) { findView<TextView>(R.id.tvMessage) }
    private val closeButton by lazy(LazyThreadSafetyMode.NONE) { findView<View>(R.id.bClose) }
    val retryButton by lazy(LazyThreadSafetyMode.NONE) { findView<View>(R.id.bRetry) }
    private val continueButton by lazy(LazyThreadSafetyMode.NONE) { findView<TextView>(R.id.bContinue) }

    /**
     * Locked only when every condition holds: the project has no free proof, no server processing
     * is needed, the user is not subscribed, the pushed export config has lock_proof set to true,
     * and the PDF needs processing.
     */
    private val isProofLocked: Boolean get() =
        !project.allowsFreeProof && !requiresProcessing && !isSubscribed && Dorderio.pushData?.
            optJSONObject("export")?.
            optBoolean("lock_proof") == true &&
        Format.PDF.run { needsProcessing(order.project?.isParsedPdf == true, quality, true) }

    /**
     * Precedence is alwaysProcessOnServer || (isSubscribed && needsProcessing). If
     * alwaysProcessOnServer is true, the result is true no matter the subscription.
     */
    private val requiresProcessing: Boolean get() =
        alwaysProcessOnServer || isSubscribed &&
            Format.PDF.run { needsProcessing(order.project?.isParsedPdf == true, quality, true) }

    override val layoutId: Int get() = R.layout.activity_order_print_proof

    @SuppressLint("ClickableViewAccessibility")
    override fun initViews(savedInstanceState: Bundle?) {
        // Indicator children map one-to-one to switcher children, so the dot at the displayed
        // index is marked selected.
        indicatorLayout.getChildAt(tutorialSwitcher.displayedChild).isSelected = true
        tutorialSwitcher.currentView.findViewWithTag<VideoView>("video")?.let {
            setupVideo(it, tutorialSwitcher.displayedChild)
        }

        // Moves the selection dot along with the switcher. showNext wraps back to the first child
        // after the last one. Only the video in the newly shown view is set up; the hidden one
        // pauses itself on its next completion callback.
        tutorialSwitcher.setOnClickListener {
            tutorialSwitcher.also {
                indicatorLayout.getChildAt(it.displayedChild).isSelected = false
                it.showNext()
                indicatorLayout.getChildAt(it.displayedChild).isSelected = true
            }.currentView.findViewWithTag<VideoView>("video")?.let {
                setupVideo(it, tutorialSwitcher.displayedChild)
            }
        }

        // A fling with any nonzero horizontal velocity, in either direction, acts like a tap and
        // advances the tutorial. Returning true consumes the gesture.
        GestureDetector(findActivity, object : GestureDetector.SimpleOnGestureListener() {
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                if (velocityX != 0f)
                    tutorialSwitcher.performClick()

                return velocityX != 0f
            }
        }).let { detector ->
            tutorialSwitcher.setOnTouchListener { v, event ->
                0f <= event.y && event.y <= v.height && detector.onTouchEvent(event)
            }
        }

        indicatorLayout.setOnClickListener {
            tutorialSwitcher.callOnClick()
        }

        // The terms text is HTML that includes the brand name. The movement method makes its links
        // clickable.
        termsText.text = R.string.i_agree_to_the_s_terms_of_use.format(Constants.brandName).parseHtml()
        SelectableLinkMovementMethod.applyTo(this, termsText)

        satisfiedLayout.visibility = if (finalReview) View.VISIBLE else View.GONE
        termsLayout.visibility = if (finalReview) View.VISIBLE else View.GONE
        reviewButton.visibility = if (finalReview) View.VISIBLE else View.GONE
        // Outside final review the button leads back to the editor. When the proof is locked, it
        // offers an upgrade instead of confirming.
        continueButton.setTextRes(
            when {
                !finalReview -> R.string.lets_double_check
                isProofLocked -> R.string.upgrade
                else -> R.string.confirm_and_continue
            }
        )

        satisfiedLayout.setOnClickListener {
            satisfiedCheckBox?.let { it.isChecked = !it.isChecked }
        }

        termsLayout.setOnClickListener {
            termsCheckBox?.let { it.isChecked = !it.isChecked }
        }

        // The branches are checked in order. First, once an outcome is known and no tap was
        // recorded, the tap is recorded. After that, reaching the !requestedProof branch is only
        // possible while success is null.
        statusLayout.setOnClickListener {
            success?.takeIf { !requestedProof }?.let {
                requestedProof = true
                if (!finalReview)
                    updateStatusView()
            }

            // Branches in order: open the local file if there is one, or view the server-processed
            // URL; on failure, reset and download again; if locked, show the dialog; on the first
            // request, start the download. A later tap after success with nothing to open shows
            // the notification toast.
            if (success == true && item != null) {
                item?.let(::File)?.let {
                    openFile(it)
                }
            } else if (success == true && urlString != null && requiresProcessing) {
                startActivity(intentFor<ViewerActivity>(
                    "argProject" to Project.fromUrl(urlString!!).toJson(),
                    "argPrintOrder" to true,
                    "argSkipEditingOptions" to true
                ))
            } else if (success == false) {
                success = null
                status = null
                updateStatusView()

                startDownload()
            } else if (isProofLocked) {
                showDialogMessage(
                    "Download" + (if (project.isImported) " imported" else "") + " PDF proof"
                )
            } else if (!requestedProof) {
                requestedProof = true
                updateStatusView()

                if (success == null)
                    startDownload()
            } else if (success == true) {
                showToast(R.string.check_your_notifications_for_requested_download)
            }
        }

        // Closing counts as a successful result, unlike the back path through finish().
        closeButton.setOnClickListener {
            resultSet = true
            setResult(Activity.RESULT_OK)
            finish()
        }

        // Retrying replays the panel tap. With success set to false, that tap resets the state and
        // downloads again.
        retryButton.setOnClickListener {
            statusLayout.callOnClick()
        }

        continueButton.setOnClickListener {
            // Briefly scales the view up and back down to draw attention to it
            fun View.pulse() {
                animators[id]?.let {
                    it.cancel()
                    scaleX = 1f
                    scaleY = 1f
                }

                // Scales to 1.2 over 200 ms, then reverses once, returning to 1 after 400 ms in
                // total.
                ObjectAnimator.ofPropertyValuesHolder(
                    this,
                    PropertyValuesHolder.ofFloat("scaleX", 1.2f),
                    PropertyValuesHolder.ofFloat("scaleY", 1.2f)
                ).apply {
                    duration = 200L
                    repeatCount = 1
                    repeatMode = ValueAnimator.REVERSE
                    animators.put(this@pulse.id, this)
                    start()
                }
            }

            // Outside final review, continuing means going back to the editor to review.
            if (!finalReview) {
                reviewButton.callOnClick()
            } else if (isProofLocked) {
                showDialogMessage(
                    "Download" + (if (project.isImported) " imported" else "") + " PDF proof"
                )
            } else {
                // Both checks always run, so both missing checkboxes show a toast and pulse
                // together.
                var notSetupForPrint = false

                if (satisfiedCheckBox?.isChecked != true) {
                    showToast(R.string.review_your_design)
                    notSetupForPrint = true
                    satisfiedCheckBox?.pulse()
                }

                if (termsCheckBox?.isChecked != true) {
                    showToast(R.string.terms_must_be_accepted_to_proceed)
                    notSetupForPrint = true
                    termsCheckBox?.pulse()
                }

                // The order proceeds once the URL is set as its file. Without a URL yet,
                // the download is awaited and the continue action is replayed when
                // cmdPrintPdfDownloaded arrives.
                if (!notSetupForPrint && urlString?.also { order.fileUrl = it } != null)
                    startActivityForResult(intentFor<OrderPrintDeliveryActivity>(
                        "argPrintOrder" to order.toJson(),
                        "argUrlString" to urlString!!
                    ), REQUEST_ORDER)
                else if (!notSetupForPrint) {
                    // With no URL yet, a progress dialog is shown. cmdPrintPdfDownloaded later
                    // calls the continue action again if this activity is in the foreground.
                    awaitingDownload = true
                    showProgress(R.string.processing)
                    progressDialog?.setOnDismissListener {
                        awaitingDownload = false
                    }

                    if (success == false) // Retry the failed download
                        statusLayout.callOnClick()
                }
            }
        }

        // Returns to the caller with editor arguments as the result data. The current page is the
        // last printed index plus one; for example, pages [0, 2] give 3. A null page is passed if
        // no pages are set.
        reviewButton.setOnClickListener {
            resultSet = true
            setResult(
                Activity.RESULT_OK,
                intentFor<DesignEditorActivity>(
                    "argProject" to project.serialize(),
                    "argEditorCurrentPage" to pages.lastOrNull()?.plus(1),
                    "argPrintOrder" to order.toJson(),
                    "argPrintPages" to pages,
                    "argPrintBleed" to bleed?.toJson(),
                    "argPrintSlug" to slug?.toJson(),
                    "argPrintMirrorEdges" to mirrorEdges,
                    "argPrintReview" to true,
                    "argUrlString" to urlString,
                    "item" to item
                )
            )
            finish()
        }

        // Draws the panel once for the restored state before any event arrives.
        updateStatusView()

        // The download starts by itself only on first creation (not restored), in final review,
        // when unlocked and with no known outcome.
        if (success == null && savedInstanceState == null && finalReview && !isProofLocked)
            startDownload()
    }

    /**
     * The cancel result carries finalReview so the caller knows which step was left. Any download
     * notification this screen tracked is removed.
     */
    override fun finish() {
        if (!resultSet)
            setResult(Activity.RESULT_CANCELED, Intent().putExtra("argPrintFinalReview", finalReview))

        status?.let {
            NotificationService.cancelNotification<DownloadProjectService>(this, it.notificationId)
        }

        super.finish()
    }

    /**
     * A video whose index is not on screen is paused. A prepared video plays. An unprepared one is
     * loaded and started. On preparation and on completion, setupVideo is called again, so the
     * displayed video keeps looping and a hidden one pauses.
     */
    fun setupVideo(video: VideoView, i: Int) {
        if (i != tutorialSwitcher.displayedChild) {
            video.pause()
        } else if (videoReady[i]) {
            video.start()
        } else {
            videoPreparing[i] = true

            video.setOnPreparedListener {
                videoReady[i] = true
                videoPreparing[i] = false
                video.fadeIn()
                setupVideo(video, i)
            }

            // Returning true marks the error as handled, so VideoView shows no error dialog of its
            // own.
            video.setOnErrorListener { _, _, _ ->
                videoPreparing[i] = false
                true
            }

            video.setOnCompletionListener { setupVideo(video, i) }

            // Only indices 0 and 1 have a video. Any other index throws, so adding a tutorial view
            // needs a new branch here.
            video.setVideoURI(
                "android.resource://$appPackageName/${
                    when (i) {
                        0 -> R.raw.print_bleed_area
                        1 -> R.raw.print_safe_area
                        else -> throw IllegalArgumentException("Must define new video resource for index $i")
                    }
                }".toUri()
            )
            video.start()
        }
    }

    @SuppressLint("SetTextI18n")
    fun updateStatusView() {
        statusLayout.setBackgroundRes(
            when {
                // Reads as (!requestedProof && (!finalReview || success == null)) || success ==
                // true. For example, outside final review, an unrequested failed download still
                // shows the info state. In final review, the same failure shows the error state.
                !requestedProof && (!finalReview || success == null) || success == true -> {
                    val locked = isProofLocked

                    loadingProgress.updateVisibility(View.GONE)
                    loadingProgress.visibility = View.GONE
                    retryButton.visibility = View.GONE
                    lockedIcon.visibility = if (locked) View.VISIBLE else View.GONE
                    icon.visibility = View.VISIBLE

                    icon.setImageTint(
                        if (locked) iconColorActive else accentColor
                    )
                    icon.setImageRes(
                        if (locked) R.drawable.ic_file_download_24dp else R.drawable.ic_info_24dp
                    )

                    // The enumeration string is formatted with an empty argument and stripped down
                    // to its spaces, which then separate the question from the accent-coloured
                    // download prompt.
                    messageText.text =
                        (R.string.best_way_to_ensure_your_design_is_print_ready_q.res +
                            NON_SPACE_REGEX.replace(R.string.syntax_enumeration.format(""), "") +
                            "<font color=\"${accentColor.htmlEncoded}\">" +
                            R.string.download_a_print_proof_pdf_to_review.res +
                            "</font>").parseHtml()

                    R.drawable.rectangle_info_rounded
                }

                success == false -> {
                    loadingProgress.updateVisibility(View.GONE)
                    loadingProgress.visibility = View.GONE
                    retryButton.visibility = View.VISIBLE
                    lockedIcon.visibility = View.GONE
                    icon.visibility = View.VISIBLE

                    icon.setImageTint(color(R.color.error))
                    icon.setImageRes(R.drawable.ic_exclamation_24dp)
                    messageText.text = (if (requiresProcessing) R.string.failed_to_process_s else R.string.failed_to_download_s).format("PDF")
                    R.drawable.rectangle_failure_rounded
                }

                else -> {
                    loadingProgress.updateVisibility(View.VISIBLE)
                    retryButton.visibility = View.GONE
                    lockedIcon.visibility = View.GONE
                    icon.visibility = View.INVISIBLE
                    // Prefers the service's short status. When the file is not processed on the
                    // server, a hint to check notifications is added.
                    messageText.text = status?.shortStatus ?: if (requiresProcessing) R.string.preparing_file.res else R.string.preparing_file.res + "\n" + R.string.check_your_notifications_for_requested_download.res
                    R.drawable.rectangle_info_rounded
                }
            }
        )
    }

    /**
     * A completed order closes this screen with OK as well.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_ORDER && resultCode == Activity.RESULT_OK) {
            resultSet = true
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        project = intent?.projectFromIntent ?: Project()
        // With no pages given, every page of the project is printed.
        pages = intent?.getIntArrayExtra("argPrintPages") ?: project.pages.indices.toList().toIntArray()
        order = intent?.extras?.getString("argPrintOrder")?.fromJson() ?: PrintOrder()
        bleed = intent?.extras?.getString("argPrintBleed")?.fromJson()
        slug = intent?.extras?.getString("argPrintSlug")?.fromJson()
        mirrorEdges = intent?.getBooleanExtra("argPrintMirrorEdges", false) == true
        finalReview = intent?.getBooleanExtra("argPrintFinalReview", false) == true
        pendingProof = savedInstanceState?.getBoolean(PENDING_PROOF_KEY) == true
        requestedProof = savedInstanceState?.getBoolean(REQUESTED_PROOF_KEY) == true
        // Saved state wins over the intent, so a URL or file received later survives rotation.
        urlString = savedInstanceState?.getString("argUrlString") ?: intent.getStringExtra("argUrlString")
        item = savedInstanceState?.getString("item") ?: itemExtra
        // A saved value wins. Otherwise a local file means done, and a URL means done only when
        // the file is processed on the server. If neither holds, the current value stays, which is
        // null on a fresh instance.
        success = when {
            savedInstanceState?.containsKey(SUCCESS_KEY) == true -> savedInstanceState.getBoolean(SUCCESS_KEY)
            item != null -> true
            urlString != null && requiresProcessing -> true
            else -> success
        }
        status = savedInstanceState?.getString(STATUS_KEY)?.fromJson()
        super.onCreate(savedInstanceState)
    }

    @SuppressLint("SetTextI18n")
    override fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdPrintPdfDownloaded" -> {
                // Only events for this order's id are handled, so downloads for other orders are
                // ignored.
                if ((event.data as? PrintOrder)?.id == order.id) {
                    success = true
                    status = null
                    urlString = event.url
                    item = event.filePath
                    pendingProof = false
                    updateStatusView()

                    // A pending panel tap takes priority over a pending continue action.
                    if (requestedProof) {
                        requestedProof = false
                        statusLayout.callOnClick()
                    } else if (awaitingDownload && isInForeground) {
                        continueButton.callOnClick()
                    }
                }
            }
            "cmdPrintPdfDownloadProgress" -> {
                success = null
                status = event.data as? FileTransferEvent
                updateStatusView()
            }
            "cmdPrintPdfDownloadFail" -> {
                // Handle the failure after a one second delay
                runDelayed(1000L) {
                    success = false
                    status = event.data as? FileTransferEvent
                    // Prefers the status URI when it is a URL; otherwise it uses the event's URL.
                    urlString = status?.uri?.takeIf { it.isUrl() } ?: event.url
                    // A missing status means the request was cancelled. Only a toast is shown and
                    // the panel is not redrawn.
                    if (status == null)
                        showToast(R.string.request_cancelled)
                    else {
                        updateStatusView()

                        // For the CONTACT action, an indefinite red snackbar offers help by email,
                        // tagged with download_timeout.
                        if (status?.action == FileAction.CONTACT) {
                            showActionSnackbar(status!!.status, R.string.help.res, Snackbar.LENGTH_INDEFINITE) {
                                openSupportEmail {
                                    it.put("reason", "download_timeout")
                                }
                            }?.view?.setBackgroundColor(color(R.color.error))
                        }
                    }
                    pendingProof = false
                }
            }
        }
    }

    /**
     * REQUEST_ORDER is also the permission request code used by startDownload. Denial shows the
     * failure state; a grant starts the download again. Empty results, as from an interrupted
     * request, change nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            REQUEST_ORDER -> {
                when {
                    wasPermissionJustDenied(grantResults) -> {
                        success = false
                        status = null
                        updateStatusView()
                        showToastOnUiThread(R.string.s_need_access_to_your_downloads_folder_to_save_your_file.format(
                            Constants.appName
                        ))
                    }
                    grantResults.isNotEmpty() -> {
                        success = null
                        status = null
                        updateStatusView()
                        startDownload()
                    }
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(PENDING_PROOF_KEY, pendingProof)
        outState.putBoolean(REQUESTED_PROOF_KEY, requestedProof)
        // Null values remove their key, so onCreate's containsKey check restores null rather than
        // a default false.
        success?.let { outState.putBoolean(SUCCESS_KEY, it) } ?: outState.remove(SUCCESS_KEY)
        urlString?.let { outState.putString("argUrlString", it) } ?: outState.remove("argUrlString")
        item?.let { outState.putString("item", it) } ?: outState.remove("item")
        status?.let { outState.putJson(STATUS_KEY, it) } ?: outState.remove(STATUS_KEY)
    }

    /**
     * With no pages, it loads the full project, caches it and retries, and a failed load shows the
     * failure state. Otherwise the pendingProof guard allows only one start. Server processing
     * skips the storage permission; if permission has to be requested, onRequestPermissionsResult
     * restarts the download.
     */
    fun startDownload() {
        if (pages.isEmpty()) {
            // Load the full project first
            project.loadProject(this) {
                if (it != null) {
                    project = it
                    pages = it.pages.indices.toList().toIntArray()
                    updateProjectInCaches(this@OrderPrintProofActivity, it)
                    startDownload()
                } else {
                    success = false
                    status = null
                    updateStatusView()
                }
            }
        } else if (!pendingProof && (requiresProcessing || checkOrRequestPermissions(REQUEST_ORDER, Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
            pendingProof = true

            Format.PDF.run {
                // Maps the order's page ids to indices in the current project. An id not found
                // gives -1. The order's project and its pagesValue must not be null here.
                DownloadProjectService.downloadIntent(
                    this@OrderPrintProofActivity, project, this, quality, false, order.project!!.pagesValue!!.map { pageId ->
                        project.pages.indexOfFirst { it.pageId == pageId }
                    }.toIntArray()
                ).also {
                    if (mirrorEdges)
                        DownloadProjectService.withBleed(it)
                    else
                        DownloadProjectService.withBleed(it, bleed, slug)
                }.let {
                    // When a URL is already known, it is passed along, with the order id sent as
                    // "item".
                    if (urlString.isNullOrEmpty())
                        it
                    else
                        it.putExtra("argUrlString", urlString).putExtra("item", order.id)
                }
            }.let { startServiceCompat(DownloadProjectService.withPrintOrder(it, order)) }
        }
    }

    companion object {
        /**
         * Matches every run of non-space characters; replacing them leaves only the spaces.
         */
        private val NON_SPACE_REGEX by lazy { "[^ ]+".toRegex() }
        /**
         * Shared by the delivery activity request and the storage permission request.
         */
        private const val REQUEST_ORDER = 9002
        const val PENDING_PROOF_KEY = "PENDING_PROOF"
        const val REQUESTED_PROOF_KEY = "REQUESTED_PROOF"
        const val SUCCESS_KEY = "SUCCESS"
        const val STATUS_KEY = "STATUS"
    }
}
