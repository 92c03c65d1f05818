/*
 * A bottom sheet that shares a digital card as a link, as a QR image saved to the gallery, or as a
 * QR PNG file sent to another app. onCreate reads the card from the fragment arguments and fills
 * the activity-scoped QrViewModel, so that card is in place before onCreateView asks for the QR
 * bitmap and wires the click handlers. A coroutine in onCreateView then hides the buttons for
 * share targets that are not installed and re-checks the wallet button once config is loaded. The
 * card and the cached qrBitmap are shared state: saving to the gallery needs the cached bitmap,
 * while sending a QR file builds a new file from the link. Both QR actions use the mainProgress
 * visibility as a guard, so a second tap while one is running is ignored.
 */
package com.dorderio.app.fragments.businesscard.dialog

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.FixedToolbar
import androidx.core.content.FileProvider
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.DigitalCard
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.QRGenerator
import com.dorderio.app.utilities.checkWalletSupport
import com.dorderio.app.utilities.isGoogleWalletEnabled
import com.dorderio.app.utilities.isWalletAvailable
import com.dorderio.app.utilities.showUnavailableDialog
import com.dorderio.app.viewmodel.qrcode.QrViewModel
import com.dorderio.app.viewmodel.qrcode.addToWallet
import com.dorderio.businesscards.R
import com.dorderio.core.base.getDrawableOfFragment
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.base.iconColorActive
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.copyToClipboard
import com.dorderio.core.util.getIoDispatcher
import com.dorderio.core.util.launchSafely
import com.dorderio.core.util.sendEmail
import com.dorderio.core.util.shareToAnyApp
import com.dorderio.core.util.shareToApp
import com.dorderio.core.util.showToastResFromFragment
import com.dorderio.core.util.tintDrawable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ShareCard : DialogScreenFragment() {
    override val name = "Share Card"
    override val type = DialogScreenFragment.Type.SHEET

    private val toolbar by FragmentLazyView<FixedToolbar>(this, R.id.toolbar)
    private val qrImage by FragmentLazyView<ImageView>(this, R.id.ivQrCode)

    private val copyButton by FragmentLazyView<TextView>(this, R.id.bCopy)
    private val emailButton by FragmentLazyView<TextView>(this, R.id.bEmail)
    private val whatsAppButton by FragmentLazyView<TextView>(this, R.id.bWhatsApp)
    private val messengerButton by FragmentLazyView<TextView>(this, R.id.bMessenger)
    private val linkedInButton by FragmentLazyView<TextView>(this, R.id.bLinkedIn)
    private val facebookButton by FragmentLazyView<TextView>(this, R.id.bFacebook)
    private val saveQrButton by FragmentLazyView<TextView>(this, R.id.bSaveQr)
    private val sendQrButton by FragmentLazyView<TextView>(this, R.id.bSendQr)
    private val otherButton by FragmentLazyView<TextView>(this, R.id.bOther)

    private val walletButton by FragmentLazyView<View>(this, R.id.bAddToGoogleWallet)
    private val qrLoading by FragmentLazyView<View>(this, R.id.flQrLoading)
    /**
     * activityViewModels scopes the QrViewModel to the host activity, so the data filled in
     * onCreate is the data addToWallet uses later.
     */
    private val viewModel: QrViewModel by activityViewModels()
    /**
     * Stays null if the "argCardDetails" argument is missing, and then the QR, copy, email, share
     * and QR-file actions all return without doing anything.
     */
    private var card: DigitalCard? = null
    /**
     * Set only by the QR generator callback and cleared in onDestroyView, so "save QR" works only
     * after a bitmap has arrived for the current view.
     */
    private var qrBitmap: Bitmap? = null

    // Prefers the slug link and falls back to the id link
    private val link: String?
        get() = card?.slugUrl ?: card?.idUrl

    override fun onCreateView(savedInstanceState: Bundle?) {
        toolbar.title = getStringRes(R.string.share_your_card)
        toolbar.navigationIcon = getDrawableOfFragment(R.drawable.ic_keyboard_arrow_start_24dp).tintDrawable(iconColorActive(activity))
        toolbar.setNavigationOnClickListener { dismiss() }
        toolbar.setTitleTextAppearance(activity, R.style.TextAppearance_Dynamic_Title)

        // The loading overlay is hidden only when a non-null bitmap arrives, so with no card or a
        // failed QR it stays visible.
        qrLoading.visibility = View.VISIBLE


        // The QR encodes the slug link, then the id link, and otherwise a fixed-host URL built
        // from the id, so it always gets a non-null string even when link is null.
        card?.let { c ->
            QRGenerator.getOrCreateQrBitmap(
                lifecycleScope,
                c.id,
                c.slugUrl ?: c.idUrl ?: "https://cards.example/${c.id}",
            ) { bitmap ->
                bitmap?.let {
                    qrBitmap = it
                    qrImage.setImageBitmap(it)
                    qrLoading.visibility = View.GONE
                }
            }
        }

        saveQrButton.setOnClickListener {
            Analytics.logEvent("Save Digital Card QR IMAGE To Gallery", mapOf("from" to "share"))

            lifecycleScope.launch {
                // setProgressVisibility takes View constants: 0 is VISIBLE and 8 is GONE, as used
                // throughout this coroutine.
                if (mainProgress?.visibility == View.VISIBLE) return@launch
                setProgressVisibility(0)
                val act = activity ?: return@launch
                // `return@launch setProgressVisibility(8)` hides the progress and then leaves, so
                // each missing input (bitmap, card, id) undoes the spinner shown just above.
                val qr = qrBitmap ?: return@launch setProgressVisibility(8)
                val c = card ?: return@launch setProgressVisibility(8)
                val id = c.id ?: return@launch setProgressVisibility(8)
                val uri = QRGenerator.saveQrToGallery(act, qr, id)
                // The toast depends only on whether saveQrToGallery returned a URI: non-null gives
                // "finished", null gives the generic error.
                showToastResFromFragment(
                    if (uri != null)
                        R.string.finished
                    else
                        R.string.we_could_not_process_your_request_at_this_time,
                )
                setProgressVisibility(8)
            }
        }

        sendQrButton.setOnClickListener {
            Analytics.logEvent("Share Digital Card QR FILE To ANY APP", mapOf("from" to "share"))

            shareQrFile()
        }

        copyButton.setOnClickListener {
            Analytics.logEvent("Copy Digital Card Link", mapOf("from" to "share"))

            // The `return@setOnClickListener` inside the argument makes the tap a no-op when the
            // card has no link.
            activity?.copyToClipboard(link ?: return@setOnClickListener, R.string.link_copied_to_clipboard, R.string.error)
        }

        emailButton.setOnClickListener {
            Analytics.logEvent("Email Digital Card Link", mapOf("from" to "share"))

            activity?.sendEmail(null, getStringRes(R.string.digital_card), link ?: return@setOnClickListener)
        }

        whatsAppButton.text = getStringWithArgs(R.string.send_via_s, App.WHATSAPP.appLabel)

        messengerButton.text = getStringWithArgs(R.string.send_via_s, App.FACEBOOK_MESSENGER.appLabel)

        linkedInButton.text = getStringWithArgs(R.string.post_to_s, App.LINKEDIN.appLabel)

        facebookButton.text = getStringWithArgs(R.string.post_to_s, App.FACEBOOK.appLabel)

        // This first visibility uses only isWalletAvailable, and the coroutine below may hide the
        // button again after config loads.
        walletButton.visibility = if (!isWalletAvailable()) View.GONE else View.VISIBLE
        walletButton.setOnClickListener {
            Analytics.logEvent("Add Digital Card Link To WALLET", mapOf("from" to "share"))

            // When Google Wallet is enabled, the view model adds the card filled in onCreate;
            // otherwise an "unavailable" dialog is shown.
            if (isGoogleWalletEnabled()) {
                viewModel.addToWallet(activity ?: return@setOnClickListener, "Share Digital Card")
            } else {
                activity.showUnavailableDialog("Add to Google Wallet", false, true)
            }
        }

        // Only show share targets for apps that are installed
        launchSafely(lifecycleScope) {
            // The install checks run inside launchSafely on lifecycleScope, so each button's
            // visibility and listener are set only when this coroutine reaches it.
            val whatsApp = App.WHATSAPP.isInstalled(this@ShareCard)
            whatsAppButton.visibility = if (whatsApp) View.VISIBLE else View.GONE
            whatsAppButton.setOnClickListener {
                Analytics.logEvent("Send Digital Card Link To WHATSAPP", mapOf("from" to "share"))

                shareToApp(App.WHATSAPP.packageName, link ?: return@setOnClickListener)
            }

            val messenger = App.FACEBOOK_MESSENGER.isInstalled(this@ShareCard)
            messengerButton.visibility = if (messenger) View.VISIBLE else View.GONE
            messengerButton.setOnClickListener {
                Analytics.logEvent("Send Digital Card Link To MESSENGER", mapOf("from" to "share"))

                shareToApp(App.FACEBOOK_MESSENGER.packageName, link ?: return@setOnClickListener)
            }

            // Prefers the full LinkedIn app and falls back to the Lite app. The listener captures
            // whichever was found, so the share goes to that package. If neither is installed, the
            // button is hidden and gets no listener.
            val linkedIn = App.LINKEDIN.takeIf { it.isInstalled(this@ShareCard) } ?: App.LINKEDIN_LITE.takeIf { it.isInstalled(this@ShareCard) }
            linkedInButton.visibility = if (linkedIn != null) View.VISIBLE else View.GONE
            if (linkedIn != null) {
                linkedInButton.setOnClickListener {
                    Analytics.logEvent("Send Digital Card Link To LINKEDIN", mapOf("from" to "share"))

                    shareToApp(linkedIn.packageName, link ?: return@setOnClickListener)
                }
            }

            // The Facebook fallback works the same way: the full app first, then the Lite app, and
            // the button is hidden when neither is installed.
            val facebook = App.FACEBOOK.takeIf { it.isInstalled(this@ShareCard) } ?: App.FACEBOOK_LITE.takeIf { it.isInstalled(this@ShareCard) }
            facebookButton.visibility = if (facebook != null) View.VISIBLE else View.GONE
            if (facebook != null) {
                facebookButton.setOnClickListener {
                    Analytics.logEvent("Send Digital Card Link To FACEBOOK", mapOf("from" to "share"))

                    shareToApp(facebook.packageName, link ?: return@setOnClickListener)
                }
            }

            // The wallet check runs only after withConfig returns. The button is hidden when the
            // wallet is unavailable or when checkWalletSupport is not true, which includes a null
            // activity.
            Dorderio.configRepository().withConfig()
            walletButton.visibility = if (!isWalletAvailable()) {
                View.GONE
            } else if (activity?.checkWalletSupport() != true) {
                View.GONE
            } else {
                View.VISIBLE
            }
        }

        otherButton.setOnClickListener {
            Analytics.logEvent("Send Digital Card Link To ANY APP", mapOf("from" to "share"))

            shareToAnyApp(link ?: return@setOnClickListener, getStringRes(R.string.digital_card))
        }
    }

    /**
     * The QR file is built again from the current link rather than from qrBitmap, so this works
     * even while the on-screen QR is still loading. It needs a card with a non-null id and a link.
     */
    private fun shareQrFile() {
        val c = card ?: return
        val id = c.id ?: return
        val shareUrl = link ?: return
        lifecycleScope.launch {
            if (mainProgress?.visibility == View.VISIBLE) return@launch
            setProgressVisibility(0)
            val act = activity ?: return@launch

            // A null file hides the progress and shows the generic error toast before returning.
            val qrFile = QRGenerator.generateQrFile(act, shareUrl, id)
            if (qrFile == null) {
                setProgressVisibility(8)
                showToastResFromFragment(R.string.we_could_not_process_your_request_at_this_time)
                return@launch
            }

            // Turns the file into a content URI under the "<packageName>.fileprovider" authority.
            // This step yields null if the activity has gone away, and the coroutine then ends.
            val uri: Uri = withContext(getIoDispatcher()) {
                val shareActivity = activity ?: return@withContext null
                FileProvider.getUriForFile(
                    shareActivity,
                    "${activity?.packageName ?: return@withContext null}.fileprovider",
                    qrFile,
                )
            } ?: return@launch

            // FLAG_GRANT_READ_URI_PERMISSION lets the app picked in the chooser read the PNG
            // through the content URI.
            val intent = Intent(Intent.ACTION_SEND)
                .setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

            startActivity(Intent.createChooser(intent, getStringRes(R.string.share_your_card)))

            setProgressVisibility(8)
        }
    }

    /**
     * This runs before onCreateView, which is why card is already set when QR loading starts.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        card = arguments?.getParcelable("argCardDetails")

        card?.let {
            // Filling the shared view model here means both the wallet button and the pro-unlocked
            // event below act on this card.
            viewModel.fillFromDigitalCard(it)
        }
    }

    override fun onDestroyView() {
        // The bitmap is dropped along with the views; a new onCreateView asks the QR generator
        // again and stores the result.
        qrBitmap = null
        super.onDestroyView()
    }

    /**
     * When a BusEvent with the command "cmdNotifyProUnlocked" arrives, the add-to-wallet call is
     * made again for the card in the view model, if the fragment still has an activity.
     */
    fun onEventMainThread(event: BusEvent) {
        if (event.command == "cmdNotifyProUnlocked") {
            viewModel.addToWallet(activity ?: return, "Share Digital Card")
        }
    }

    override val layoutId = R.layout.dialog_share_card
}
