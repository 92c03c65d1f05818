package com.dorderio.app.jobs

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.LandingActivity
import com.dorderio.app.Screen
import com.dorderio.app.activity.AccountSetupActivity
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.fragments.editor.DevicePhotoPicker
import com.dorderio.app.fragments.tour.DigitalCard
import com.dorderio.app.fragments.tour.LogoCreator
import com.dorderio.app.fragments.tour.SetupScreenBusiness
import com.dorderio.app.model.Cache
import com.dorderio.app.model.BusEvent
import com.dorderio.app.utilities.FileUpload
import com.dorderio.app.viewmodel.qrcode.QrViewField
import com.dorderio.app.viewmodel.qrcode.QrViewMode
import com.dorderio.app.widget.progressFab.ProgressFab
import com.dorderio.businesscards.R
import com.google.android.material.button.MaterialButtonToggleGroup
import de.greenrobot.event.EventBus
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.android.controller.ActivityController
import stubs.server.BackendServer
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AccountSetupTest {
    private val uploadEvents = mutableListOf<String>()
    private var logoStep: ActivityController<AccountSetupActivity>? = null

    // Receives the app's bus events, as the screens waiting on a photo upload do.
    fun onEvent(event: BusEvent) {
        if (event.command == "cmdPhotoUploaded" || event.command == "cmdPhotoUploadCancelled") uploadEvents += "${event.command} ${event.text}"
    }

    // The logo step shows the shared AI logo screen, which gets its context from the compose resources provider that
    // Android starts with the app; animations are off, as on a test device (see AiImageTest).
    @Before fun startProviders() {
        Settings.Global.putFloat(RuntimeEnvironment.getApplication().contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        @Suppress("UNCHECKED_CAST")
        Robolectric.setupContentProvider(Class.forName("org.jetbrains.compose.resources.AndroidContextProvider") as Class<ContentProvider>)
    }

    @After fun tearDown() {
        EventBus.getDefault().unregister(this)
        // The logo step's screen would otherwise stay on the bus and take the next test's photo as its own; it is left
        // as a user leaves it, so its AI logo screen's state (kept for a recreated screen) is not the next test's.
        logoStep?.apply { get().finish() }?.pause()?.stop()?.destroy()
        TestBackend.stop()
    }

    /** Lets the app's network calls (on the stand-in) and their main-thread answers finish. */
    private fun settle(until: () -> Boolean = { false }) {
        for (i in 0 until 60) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); if (until()) return; Thread.sleep(100) }
    }

    @Test
    fun setupSavesTheUserTypeAndMovesOn() {
        val setup = learnMoreSetup()
        fun shown() = setup.supportFragmentManager.fragments.map { it.javaClass.simpleName }
        assertEquals(listOf("SetupScreenUserType"), shown())

        // Picking "personal" and going on saves the answer on the account and opens the projects step.
        setup.tapShown(setup.findViewById(R.id.rbPersonal))
        setup.tapShown(setup.findViewById(R.id.bNext))
        settle { "SetupScreenProjects" in shown() }
        assertTrue(shown().toString(), "SetupScreenProjects" in shown())
        val details = TestBackend.call("GET", "business/users/me").getJSONArray("details").toString()
        assertTrue(details, details.contains("dorderio_general_use"))

        // The projects step lists the kinds of projects; picking one enables Next, which saves it and ends the setup.
        setup.clickText("Family")
        settle { setup.findViewById<TextView>(R.id.bNext).isEnabled }
        setup.findViewById<TextView>(R.id.bNext).performClick()
        settle { setup.isFinishing }
        assertTrue(setup.isFinishing)
        val projects = TestBackend.call("GET", "business/users/me").getJSONArray("details").toString()
        assertTrue(projects, projects.contains("dorderio_specific_use") && projects.contains("family"))
    }

    @Test
    fun pickingEmployerSavesEmployerAndAsksAboutTheBusinessTheUserWorksFor() {
        val setup = learnMoreSetup()
        fun shown() = setup.supportFragmentManager.fragments.map { it.javaClass.simpleName }

        // The buttons are labelled; picking "Employer" saves that answer and opens the business step for it, where Next
        // waits for an industry (only the Clients variant lets it through without one).
        val next = setup.findViewById<TextView>(R.id.bNext)
        setup.tapShown(setup.findViewById(R.id.rbEmployer))
        setup.tapShown(next)
        settle { "SetupScreenBusiness" in shown() }
        assertTrue(shown().toString(), "SetupScreenBusiness" in shown())
        val details = TestBackend.call("GET", "business/users/me").getJSONArray("details").toString()
        assertTrue(details, details.contains("employer") && !details.contains("clients"))
        assertTrue(setup.visibleTexts().toString(), setup.visibleTexts().any { it.startsWith("I want to create content for Employer") })
        assertFalse(next.isEnabled)

        // The step lists the server's industries (and Other) in its list on screen; one tapped, Next saves it and opens the
        // team size step, whose sizes are named; picking one (tapped where the step scrolls) ends the setup with it saved.
        val business = setup.supportFragmentManager.fragments.filterIsInstance<SetupScreenBusiness>().single()
        settle { business.items.isNotEmpty() }
        assertTrue(setup.visibleTexts().toString(), setup.visibleTexts().containsAll(listOf("Restaurant", "Retail", "Real estate", "Other")))
        business.tapShownRow(business.items.indexOfFirst { it.title == "Restaurant" })
        assertTrue(next.isEnabled)
        setup.tapShown(next)
        settle { "SetupScreenEmployees" in shown() }
        val industry = TestBackend.call("GET", "business/users/me").getJSONArray("details").toString()
        assertTrue(industry, industry.contains("company_industry") && industry.contains("restaurant"))
        val teamSize = setup.findViewById<TextView>(R.id.rb11to50)
        assertEquals("11 to 50 employees", teamSize.text.toString())
        setup.tapShown(teamSize)
        setup.tapShown(next)
        settle { setup.isFinishing }
        val size = TestBackend.call("GET", "business/users/me").getJSONArray("details").toString()
        assertTrue(size, setup.isFinishing && size.contains("company_size") && size.contains("11_50"))
    }

    /**
     * Opens the logo step of a workspace without a logo, as the digital card flow does; uploads go to the stand-in's
     * bucket, and the static host's files come from the stand-in too.
     */
    private fun openLogoStep(): Pair<AccountSetupActivity, LogoCreator> {
        TestBackend.start()
        TestBackend.serveStaticHost()
        TestBackend.serveUploadBucket()
        TestBackend.account()
        val app = RuntimeEnvironment.getApplication()
        TestBackend.call("POST", "brand/companies", JSONObject().put("name", "Ana's Bakery"))
        // The app's config (it holds the uploads' key) as the app fetches it at launch; the user logs in, in the workspace.
        runBlocking { Dorderio.sharedConfigRepository.fetchConfig(false) }
        logInFromTheLandingScreen("ana@example.com", "secret123")
        // Started as the "what's new" card offer does, with the card colour picked there.
        logoStep = Robolectric.buildActivity(AccountSetupActivity::class.java,
            Intent(app, AccountSetupActivity::class.java).putExtra("argDigitalCardFlow", true)
                .putExtra("argReason", "Digital card from whats new").putExtra("argSelectedColor", Color.RED)).setup()
        val setup = logoStep!!.get()
        settle { setup.supportFragmentManager.fragments.any { it is LogoCreator } }
        return setup to setup.supportFragmentManager.fragments.filterIsInstance<LogoCreator>().single()
    }

    /**
     * Opens the logo step and picks the device's one square photo (no crop needed) in the photo picker the screen asks
     * for. The picker's answer is queued on the main thread.
     */
    private fun pickLogoPhoto(): Triple<AccountSetupActivity, LogoCreator, PhotoPickerActivity> {
        val (setup, logo) = openLogoStep()
        val app = RuntimeEnvironment.getApplication()
        EventBus.getDefault().register(this)

        val file = File(app.cacheDir, "logo.jpg")
        file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        DeviceMediaStore.photoPath = file.path
        Robolectric.setupContentProvider(DeviceMediaStore::class.java, MediaStore.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        BusEvent("cmdMediaRequested", Screen.LOGO_CREATOR.name).post()
        val picker = Robolectric.buildActivity(PhotoPickerActivity::class.java, shadowOf(setup).nextStartedActivity).setup().get()
        picker.selectPage(Screen.DEVICE_PHOTO_PICKER, false)
        settle { picker.allFragments().any { it is DevicePhotoPicker && it.items.isNotEmpty() } }
        val gallery = picker.allFragments().filterIsInstance<DevicePhotoPicker>().single()
        gallery.onItemClick(gallery.recyclerView, 0)
        return Triple(setup, logo, picker)
    }

    @Test
    fun theLogoStepsMagicWandOpensTheAiLogoWizardAndBackReturnsToTheStep() {
        val (setup, _) = openLogoStep()
        fun shown() = setup.supportFragmentManager.fragments.map { it.javaClass.simpleName }
        val wizard = setup.findViewById<View>(R.id.cvLogoAi)
        val magicWand = setup.findViewById<ProgressFab>(R.id.progressFab)
        val skip = setup.findViewById<View>(R.id.bSkip)

        // The logo step opens the AI logo wizard, and offers Skip and the magic wand (Try AI logo).
        settle { wizard.isShown }
        assertTrue(wizard.isShown)
        assertTrue(magicWand.isShown && skip.isShown)

        // Back closes the wizard and stays on the logo step; the magic wand opens it again, and back closes it again.
        @Suppress("DEPRECATION") setup.onBackPressed()
        settle { !wizard.isShown }
        assertFalse(wizard.isShown)
        assertEquals(listOf("LogoCreator"), shown())
        magicWand.fab.performClick()
        settle { wizard.isShown }
        assertTrue(wizard.isShown)
        @Suppress("DEPRECATION") setup.onBackPressed()
        settle { !wizard.isShown }
        assertFalse(wizard.isShown)
        assertTrue(magicWand.isShown && skip.isShown)

        // Skip hides the wizard for good and goes on to the card.
        skip.performClick()
        settle { "DigitalCard" in shown() }
        assertEquals(listOf("DigitalCard"), shown())
        assertFalse(wizard.isShown)
    }

    @Test
    fun learnMoreStartsTheSetupWithNothingToSubmitUntilATypeIsPicked() {
        val setup = learnMoreSetup()
        fun shown() = setup.supportFragmentManager.fragments.map { it.javaClass.simpleName }
        assertEquals(listOf("SetupScreenUserType"), shown())

        // Nothing picked yet: Next is off, and neither Skip nor the floating button (the logo step's) is offered.
        val next = setup.findViewById<TextView>(R.id.bNext)
        assertFalse(next.isEnabled)
        assertFalse(setup.findViewById<View>(R.id.bSkip).isShown)
        assertFalse(setup.findViewById<View>(R.id.progressFab).isShown)

        // Each of the five types can be picked where the step scrolls; "nonprofit" turns Next on, and Next saves it and
        // opens the business step.
        for (type in listOf(R.id.rbPersonal, R.id.rbBusiness, R.id.rbEmployer, R.id.rbClients, R.id.rbNonprofit)) {
            setup.tapShown(setup.findViewById(type))
            assertEquals(type, setup.findViewById<MaterialButtonToggleGroup>(R.id.rgUserType).checkedButtonId)
        }
        settle { next.isEnabled }
        setup.tapShown(next)
        settle { "SetupScreenBusiness" in shown() }
        assertTrue(shown().toString(), "SetupScreenBusiness" in shown())
        val details = TestBackend.call("GET", "business/users/me").getJSONArray("details").toString()
        assertTrue(details, details.contains("""{"type":"dorderio_general_use","content":"nonprofit"}"""))
    }

    @Test
    fun dismissingTheLogoUploadCancelsIt() {
        val (_, logo, picker) = pickLogoPhoto()

        // The picker closes and hands the photo to the screen, whose upload starts under a progress dialog (stepped
        // task by task, so the upload itself never gets to run).
        val looper = shadowOf(Looper.getMainLooper())
        for (i in 0 until 500) {
            if (logo.isProgressDialogShowing()) break
            if (looper.nextScheduledTaskTime != Duration.ZERO) looper.runOneTask() else Thread.sleep(10)
        }
        assertTrue(picker.isFinishing)
        assertTrue(logo.isProgressDialogShowing())

        // The user dismisses the dialog before the upload can finish: the upload is cancelled, the screen hears so, and no logo is applied.
        logo.progressDialog!!.cancel()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("cmdPhotoUploadCancelled LOGO_CREATOR"), uploadEvents)
        settle()
        assertEquals(listOf("cmdPhotoUploadCancelled LOGO_CREATOR"), uploadEvents)
        assertFalse(logo.hasLogo)
    }

    @Test
    fun aPickedLogoIsUploadedAndApplied() {
        val (setup, logo, picker) = pickLogoPhoto()

        // The photo goes up to the uploads' bucket (played by the stand-in) and the screen applies it as the card's logo.
        settle { logo.hasLogo }
        assertTrue(picker.isFinishing)
        assertEquals(listOf("cmdPhotoUploaded LOGO_CREATOR"), uploadEvents)
        assertTrue(logo.hasLogo)
        assertFalse(logo.isProgressDialogShowing())
        val url = setup.aiScreenHandler.logo.orEmpty()
        assertTrue(url, url.startsWith(AppConfig.uploadedFilesUrl() + "/"))

        // The bucket serves the uploaded photo back at that address.
        FileUpload.client().newCall(Request.Builder().url(url).build()).execute().use {
            assertEquals(200, it.code)
            assertEquals("image/jpeg", it.body?.contentType()?.toString())
        }
    }

    /** The logo step skipped: the setup goes on to the digital card step. */
    private fun skipToTheCardStep(): AccountSetupActivity {
        val (setup, _) = openLogoStep()
        settle { setup.findViewById<View>(R.id.cvLogoAi).isShown }
        setup.findViewById<View>(R.id.bSkip).performClick()
        settle { "DigitalCard" in setup.supportFragmentManager.fragments.map { it.javaClass.simpleName } }
        return setup
    }

    @Test
    fun theCardStepOffersAddToWalletAndSaysTheWalletIsUnavailable() {
        // Skipping the logo goes on to the card, whose header shows and which offers Add to Google Wallet in place of Next.
        val setup = skipToTheCardStep()
        fun shown() = setup.supportFragmentManager.fragments.map { it.javaClass.simpleName }
        assertEquals(listOf("DigitalCard"), shown())
        assertTrue(setup.findViewById<View>(R.id.llDigitalCardHeader).isShown)
        assertTrue(setup.findViewById<View>(R.id.bAddToGoogleWallet).isShown)
        assertFalse(setup.findViewById<View>(R.id.bNext).isShown)

        // Google Wallet is not connected in this build: the user is told so, and the setup stays on the card unfinished.
        setup.findViewById<View>(R.id.bAddToGoogleWallet).performClick()
        settle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("Add to Google Wallet", dialog.findViewById<TextView>(R.id.alertTitle)?.text.toString())
        assertFalse(setup.isFinishing)
        assertEquals(listOf("DigitalCard"), shown())
    }

    @Test
    fun aPhotoPickedForAPersonalCardBecomesItsLogoOrPhoto() {
        val setup = skipToTheCardStep()
        val card = setup.supportFragmentManager.fragments.filterIsInstance<DigitalCard>().single()
        // A member of a workspace who did not pick the business type gets the personal card, with its logo-or-photo.
        assertEquals(QrViewMode.PersonalCard, card.viewModel.readOnlyState.value.viewMode)

        // The card's logo-or-photo cell asks the photo picker for a logo (DigitalCard's pickMedia); the device's one
        // square photo is picked.
        val app = RuntimeEnvironment.getApplication()
        EventBus.getDefault().register(this)
        val file = File(app.cacheDir, "photo.jpg")
        file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        DeviceMediaStore.photoPath = file.path
        Robolectric.setupContentProvider(DeviceMediaStore::class.java, MediaStore.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val pick = Intent(setup, PhotoPickerActivity::class.java)
            .putExtra("argMediaPickingFlow", "QR_LOGO").putExtra("item", QrViewField.AddLogoOrPhoto.name)
        val picker = Robolectric.buildActivity(PhotoPickerActivity::class.java, pick).setup().get()
        picker.selectPage(Screen.DEVICE_PHOTO_PICKER, false)
        settle { picker.allFragments().any { it is DevicePhotoPicker && it.items.isNotEmpty() } }
        val gallery = picker.allFragments().filterIsInstance<DevicePhotoPicker>().single()
        gallery.onItemClick(gallery.recyclerView, 0)

        // The photo is uploaded, and the uploaded photo is the card's logo-or-photo (QrFields hands it to setLogo).
        settle { uploadEvents.isNotEmpty() && card.viewModel.fields[QrViewField.AddLogoOrPhoto]?.value.orEmpty().isNotEmpty() }
        assertEquals(listOf("cmdPhotoUploaded AddLogoOrPhoto"), uploadEvents)
        val url = card.viewModel.fields[QrViewField.AddLogoOrPhoto]?.value.orEmpty()
        assertTrue(url, url.startsWith(AppConfig.uploadedFilesUrl() + "/"))
    }
}

/**
 * The account setup as a signed-in user starts it: the app from the launcher, whose main screen's drawer is opened (its
 * slide is not drawn here, so it opens at once) and its Learn more tapped. The stand-in's config (a test's own) lets the
 * user try the business plan.
 */
internal fun learnMoreSetup(): AccountSetupActivity {
    startAppServices()
    // A new start of the app, which holds no workspaces of an earlier test's user in memory.
    Cache.companies = null
    TestBackend.start()
    BackendServer.paymentCautious(false)
    TestBackend.signedInUser()
    val landing = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
    val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(landing).nextStartedActivity).setup().get()
    settle()
    main.openDrawerByHamburger()
    main.tapShown(main.findViewById(R.id.bLearnMore))
    val started = generateSequence { shadowOf(main).nextStartedActivity }.first { it.component?.className == AccountSetupActivity::class.java.name }
    return Robolectric.buildActivity(AccountSetupActivity::class.java, started).setup().get().also { settle() }
}

/** Taps [view] where the user can: inside the window, scrolled into it where the screen scrolls. */
internal fun Activity.tapShown(view: View) {
    view.requestRectangleOnScreen(Rect(0, 0, view.width, view.height), true)
    settle(1)
    val at = IntArray(2).also { view.getLocationInWindow(it) }
    assertTrue("${resources.getResourceEntryName(view.id)} at ${at.toList()} ${view.width}x${view.height} is out of reach", canReach(view))
    view.performClick()
}
