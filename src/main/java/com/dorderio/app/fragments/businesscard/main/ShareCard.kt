/*
 * Shows a bottom sheet for sharing a digital business card's link or QR code. onCreate reads the
 * card from the fragment arguments and hands it to a view model shared with the activity.
 * onCreateView sets up the toolbar, starts loading the QR image behind a loading indicator and
 * attaches the click handlers. It then launches a coroutine that shows each app-specific button
 * only when that app is installed, and rechecks the wallet button after a remote config refresh.
 * The click handlers live in the companion object and receive the fragment as a parameter; most of
 * them log an analytics event and then return quietly when the context, card or link is missing.
 */
package com.dorderio.app.fragments.businesscard.main

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.widget.FixedToolbar
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.DigitalCard
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.QrCodeUtils
import com.dorderio.app.utilities.checkWalletSupport
import com.dorderio.app.utilities.hasPro
import com.dorderio.app.utilities.isWalletAvailable
import com.dorderio.app.utilities.showProFeatureDialog
import com.dorderio.app.viewmodel.qrcode.QrViewModel
import com.dorderio.businesscards.R
import com.dorderio.core.base.drawable
import com.dorderio.core.base.string
import com.dorderio.core.base.stringFormat
import com.dorderio.core.base.themeColor
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.ViewProperty
import com.dorderio.core.util.copyToClipboard
import com.dorderio.core.util.launchOnScope
import com.dorderio.core.util.shareEmail
import com.dorderio.core.util.shareFile
import com.dorderio.core.util.shareText
import com.dorderio.core.util.shareToApp
import com.dorderio.core.util.tint
import com.dorderio.core.util.toast

class ShareCard : DialogScreenFragment() {

    override val name: String = "Share Card"

    override val type: Type = Type.SHEET

    val toolbar by ViewProperty<DialogScreenFragment, FixedToolbar>(this, R.id.toolbar)
    val qrImageView by ViewProperty<DialogScreenFragment, ImageView>(this, R.id.ivQrCode)
    val copyButton by ViewProperty<DialogScreenFragment, Button>(this, R.id.bCopy)
    val emailButton by ViewProperty<DialogScreenFragment, Button>(this, R.id.bEmail)
    val whatsAppButton by ViewProperty<DialogScreenFragment, Button>(this, R.id.bWhatsApp)
    val messengerButton by ViewProperty<DialogScreenFragment, Button>(this, R.id.bMessenger)
    val linkedInButton by ViewProperty<DialogScreenFragment, Button>(this, R.id.bLinkedIn)
    val facebookButton by ViewProperty<DialogScreenFragment, Button>(this, R.id.bFacebook)
    val saveQrButton by ViewProperty<DialogScreenFragment, Button>(this, R.id.bSaveQr)
    val sendQrButton by ViewProperty<DialogScreenFragment, Button>(this, R.id.bSendQr)
    val otherButton by ViewProperty<DialogScreenFragment, Button>(this, R.id.bOther)
    private val addToWalletButton by ViewProperty<DialogScreenFragment, View>(this, R.id.bAddToGoogleWallet)
    val qrLoadingView by ViewProperty<DialogScreenFragment, View>(this, R.id.flQrLoading)

    /**
     * Set in onCreate from the arguments. When it is null, no QR load starts and every link-based
     * handler returns early.
     */
    var digitalCard: DigitalCard? = null
    /**
     * Stays null until onQrBitmapLoaded runs, so the save handler does nothing before the QR image
     * has loaded.
     */
    var qrBitmap: Bitmap? = null

    /**
     * Uses slugUrl first and idUrl only when slugUrl is null. For example, slugUrl = null and
     * idUrl = "u" gives "u". The result is null when there is no card or both URLs are null.
     */
    val digitalCardLink: String?
        get() = digitalCard?.let { it.slugUrl ?: it.idUrl }

    override fun onCreateView(savedInstanceState: Bundle?) {
        toolbar.title = string(R.string.share_your_card)
        toolbar.navigationIcon = context.drawable(R.drawable.ic_keyboard_arrow_start_24dp).apply { setTint(activity.themeColor) }
        toolbar.setNavigationOnClickListener { onNavigationClicked(this, it) }
        toolbar.setTitleTextAppearance(context, R.style.TextAppearance_Dynamic_Title)
        // Only onQrBitmapLoaded hides this view, so it stays visible when there is no card to
        // load.
        qrLoadingView.isVisible = true
        digitalCard?.let {
            // The QR content falls back to a URL built from the card id when the card has no link.
            // The sharing handlers have no such fallback and return when digitalCardLink is null.
            QrCodeUtils.loadQr(
                it.id,
                digitalCardLink ?: "https://cards.example/${it.id}"
            ) { onQrBitmapLoaded(this, it) }
        }
        saveQrButton.setOnClickListener { onSaveQrImageClicked(this, it) }
        sendQrButton.setOnClickListener { onShareQrFileClicked(this, it) }
        copyButton.setOnClickListener { onCopyLinkClicked(this, it) }
        emailButton.setOnClickListener { onEmailLinkClicked(this, it) }
        // The labels are set even for buttons that the coroutine below may hide.
        whatsAppButton.text = stringFormat(R.string.send_via_s, App.WHATSAPP.displayName())
        messengerButton.text = stringFormat(R.string.send_via_s, App.FACEBOOK_MESSENGER.displayName())
        linkedInButton.text = stringFormat(R.string.post_to_s, App.LINKEDIN.displayName())
        facebookButton.text = stringFormat(R.string.post_to_s, App.FACEBOOK.displayName())
        addToWalletButton.isVisible = isWalletAvailable
        addToWalletButton.setOnClickListener { onAddToWalletClicked(this, it) }

        // A button stays hidden without a listener when the fragment has no context, because the
        // install check then falls back to false.
        lifecycleScope.launchOnScope {
            App.WHATSAPP.let { app ->
                whatsAppButton.isVisible = context?.let { app.isInstalled(it) } ?: false
                whatsAppButton.setOnClickListener { onWhatsAppClicked(this@ShareCard, app, it) }
            }
            App.FACEBOOK_MESSENGER.let { app ->
                messengerButton.isVisible = context?.let { app.isInstalled(it) } ?: false
                messengerButton.setOnClickListener { onMessengerClicked(this@ShareCard, app, it) }
            }
            // firstOrNull keeps list order, so the full LinkedIn app wins over the lite one. If
            // neither app is installed, the button is hidden and gets no click listener.
            listOf(App.LINKEDIN, App.LINKEDIN_LITE)
                .firstOrNull { app -> context?.let { app.isInstalled(it) } ?: false }
                .let { app ->
                    linkedInButton.isVisible = app != null
                    app?.let { linkedInApp ->
                        linkedInButton.setOnClickListener { onLinkedInClicked(this@ShareCard, linkedInApp, it) }
                    }
                }
            // Picks the full Facebook app over the lite one in the same way. This listener calls
            // shareViaFacebook directly rather than going through an on-click wrapper.
            listOf(App.FACEBOOK, App.FACEBOOK_LITE)
                .firstOrNull { app -> context?.let { app.isInstalled(it) } ?: false }
                .let { app ->
                    facebookButton.isVisible = app != null
                    app?.let { facebookApp ->
                        facebookButton.setOnClickListener { shareViaFacebook(this@ShareCard, facebookApp, it) }
                    }
                }
            Dorderio.repository.configRepository.refreshRemoteConfig()
            addToWalletButton.isVisible = isWalletAvailable && activity?.checkWalletSupport() == true
        }

        // Set outside the coroutine, so this generic share option does not depend on any install
        // check.
        otherButton.setOnClickListener { onSendAnyAppClicked(this, it) }
    }

    /**
     * Only the "cmdNotifyProUnlocked" command triggers anything; other commands are ignored.
     * Nothing happens when the fragment has no activity.
     */
    fun onEventMainThread(event: BusEvent) {
        when (event.command) {
            "cmdNotifyProUnlocked" -> {
                viewModel.showPurchase(activity ?: return, "Share Digital Card")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The safe cast gives null when the argument is missing or is not a DigitalCard.
        digitalCard = arguments?.getParcelable("argCardDetails") as? DigitalCard
        // The view model receives the card only when one was passed.
        digitalCard?.let { viewModel.setCard(it) }
    }

    companion object {

        /**
         * Saves the bitmap for the save handler, shows it and hides the loading view.
         */
        private fun onQrBitmapLoaded(card: ShareCard, bitmap: Bitmap) {
            card.qrBitmap = bitmap
            card.qrImageView.setImageBitmap(bitmap)
            card.qrLoadingView.isVisible = false
        }

        /**
         * The event is logged before the checks below, so it is recorded even when nothing gets
         * saved.
         */
        private fun onSaveQrImageClicked(card: ShareCard, view: View) {
            Analytics.logEvent("Save Digital Card QR IMAGE To Gallery", mapOf("from" to "share"))
            // Each value below can return from the handler, so nothing is saved without a
            // context, a loaded bitmap and a card id. The card id becomes the saved image's
            // display name.
            val context = card.context ?: return
            val bitmap = card.qrBitmap ?: return
            val displayName = card.digitalCard?.id ?: return
            // Shown here and hidden again in onQrImageSaved.
            card.setProgressVisibility(View.VISIBLE)
            QrCodeUtils.saveToGallery(
                context = context,
                bitmap = bitmap,
                displayName = displayName
            ) { onQrImageSaved(card, it) }
        }

        /**
         * The uri is not used. The "finished" toast appears for any result, including null.
         */
        private fun onQrImageSaved(card: ShareCard, uri: String?) {
            card.setProgressVisibility(View.GONE)
            card.toast(R.string.finished)
        }

        /**
         * Needs both the card id and the link. Without a slugUrl or idUrl nothing is shared, even
         * though a QR image may be on screen.
         */
        private fun onShareQrFileClicked(card: ShareCard, view: View) {
            val context = card.context ?: return
            Analytics.logEvent("Share Digital Card QR FILE To ANY APP", mapOf("from" to "share"))
            card.shareQrFile(
                context = context,
                id = card.digitalCard?.id ?: return,
                url = card.digitalCardLink ?: return
            )
        }

        /**
         * The elvis returns inside the call arguments run before copyToClipboard, so nothing is
         * copied without a context and a link.
         */
        private fun onCopyLinkClicked(card: ShareCard, view: View) {
            Analytics.logEvent("Copy Digital Card Link", mapOf("from" to "share"))
            (card.context ?: return).copyToClipboard(
                text = card.digitalCardLink ?: return,
                successMessageId = R.string.link_copied_to_clipboard,
                errorMessageId = R.string.error
            )
        }

        /**
         * The link is the whole email body, with the digital-card string as the subject.
         */
        private fun onEmailLinkClicked(card: ShareCard, view: View) {
            Analytics.logEvent("Email Digital Card Link", mapOf("from" to "share"))
            (card.context ?: return).shareEmail(
                subject = string(R.string.digital_card),
                body = card.digitalCardLink ?: return
            )
        }

        /**
         * Closes the sheet from the toolbar's back arrow.
         */
        private fun onNavigationClicked(card: ShareCard, view: View) {
            card.dismiss()
        }

        /**
         * This wrapper and the two below only pass their arguments on to the matching share
         * function.
         */
        private fun onWhatsAppClicked(card: ShareCard, app: App, view: View) {
            shareViaWhatsApp(card, app, view)
        }

        private fun onMessengerClicked(card: ShareCard, app: App, view: View) {
            shareViaMessenger(card, app, view)
        }

        private fun onLinkedInClicked(card: ShareCard, app: App, view: View) {
            shareViaLinkedIn(card, app, view)
        }

        /**
         * Shares the link to the installed app's package chosen in onCreateView. The last string
         * is passed as descriptionForItem.
         */
        private fun shareViaWhatsApp(card: ShareCard, app: App, view: View) {
            Analytics.logEvent("Send Digital Card Link To WHATSAPP", mapOf("from" to "share"))
            (card.context ?: return).shareToApp(
                appPackageName = app.packageName(),
                item = card.digitalCardLink ?: return,
                descriptionForItem = "Whatsapp Not Found"
            )
        }

        /**
         * The app is the full or lite Facebook variant picked in onCreateView.
         */
        private fun shareViaFacebook(card: ShareCard, app: App, view: View) {
            Analytics.logEvent("Send Digital Card Link To FACEBOOK", mapOf("from" to "share"))
            (card.context ?: return).shareToApp(
                appPackageName = app.packageName(),
                item = card.digitalCardLink ?: return,
                descriptionForItem = "Facebook Not Found"
            )
        }

        private fun shareViaMessenger(card: ShareCard, app: App, view: View) {
            Analytics.logEvent("Send Digital Card Link To MESSENGER", mapOf("from" to "share"))
            (card.context ?: return).shareToApp(
                appPackageName = app.packageName(),
                item = card.digitalCardLink ?: return,
                descriptionForItem = "Messenger Not Found"
            )
        }

        /**
         * The app is the full or lite LinkedIn variant picked in onCreateView.
         */
        private fun shareViaLinkedIn(card: ShareCard, app: App, view: View) {
            Analytics.logEvent("Send Digital Card Link To LINKEDIN", mapOf("from" to "share"))
            (card.context ?: return).shareToApp(
                appPackageName = app.packageName(),
                item = card.digitalCardLink ?: return,
                descriptionForItem = "Linkedin Not Found"
            )
        }

        /**
         * Users without pro see the pro feature dialog. Users with pro get the same showPurchase
         * call that the pro-unlocked bus event makes.
         */
        private fun onAddToWalletClicked(card: ShareCard, view: View) {
            Analytics.logEvent("Add Digital Card Link To WALLET", mapOf("from" to "share"))
            if (!hasPro) {
                card.activity?.showProFeatureDialog("Add to Google Wallet")
            } else {
                // Returns without action when the fragment has no activity.
                card.viewModel.showPurchase(card.activity ?: return, "Share Digital Card")
            }
        }

        /**
         * Shares the link as plain text with the digital-card string as the title, leaving the
         * choice of app to the user.
         */
        private fun onSendAnyAppClicked(card: ShareCard, view: View) {
            Analytics.logEvent("Send Digital Card Link To ANY APP", mapOf("from" to "share"))
            (card.context ?: return).shareText(
                text = card.digitalCardLink ?: return,
                title = string(R.string.digital_card)
            )
        }
    }

    override val layoutId: Int
        get() = R.layout.dialog_share_card

    /**
     * Scoped to the host activity, so the card set in onCreate is visible to other screens using
     * the same activity's view model.
     */
    private val viewModel: QrViewModel by activityViewModels()

    /**
     * Called from the companion's QR-file handler once it has checked the id and link. Builds a QR
     * file for the url, using the id, and shares it with the share-your-card title.
     */
    fun shareQrFile(context: Context, id: String, url: String) {
        val qrFile = QrCodeUtils.createQrFile(context, url, id)
        context.shareFile(qrFile, string(R.string.share_your_card))
    }
}
