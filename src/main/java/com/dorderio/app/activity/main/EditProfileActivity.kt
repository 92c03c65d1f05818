package com.dorderio.app.activity.main

import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.AppConfig
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.model.BrandKitField
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Media
import com.dorderio.app.network.ApiResult
import com.dorderio.app.network.EditorUploader
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.UserRepository
import com.dorderio.app.utilities.companyId
import com.dorderio.app.utilities.defaultParams
import com.dorderio.app.utilities.shouldSkipCredentials
import com.dorderio.app.utilities.test.editProfile
import com.dorderio.app.utilities.toJsonBody
import com.dorderio.app.utilities.updateUserDetails
import com.dorderio.businesscards.R
import com.dorderio.core.base.prefs
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.showToastRes
import com.squareup.picasso.Picasso
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Lets the user change the name and picture of the profile. The name is split in first and last
 * name and saved with the user's details; a new picture arrives from its upload as a URL.
 */
@AndroidEntryPoint
class EditProfileActivity : Hilt_EditProfileActivity() {

    @Inject
    lateinit var userRepository: UserRepository

    override val layoutResId: Int
        get() = R.layout.activity_edit_profile

    override val screenName: String?
        get() = "edit_profile"

    private val firstNameField by lazy(LazyThreadSafetyMode.NONE) { findViewById<EditText>(R.id.etFirstName) }
    private val lastNameField by lazy(LazyThreadSafetyMode.NONE) { findViewById<EditText>(R.id.etLastName) }
    private val pictureView by lazy(LazyThreadSafetyMode.NONE) { findViewById<ImageView>(R.id.ivProfilePicture) }

    private var saving = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.edit_profile)

        if (savedInstanceState == null) {
            showName()
            // A sign-in may not have loaded the account's details yet (a sign-up keeps only the session): they are
            // loaded, which stores the name
            if (firstNameField.text.isBlank())
                lifecycleScope.launch { userRepository.fetchUserDetails(); showName() }
        }

        showPicture(prefs().getString("profile_picture", null))

        // The picture opens the app's photo picker; its pick comes back as "cmdMediaSelected" for this screen
        editProfile.button.chooseProfilePicture.set(pictureView)
        pictureView.setOnClickListener {
            startActivity<PhotoPickerActivity>("argMediaPickingFlow" to MediaPickingFlow.ADD_IMAGE.name, "item" to screenName)
        }

        findViewById<android.view.View>(R.id.bSave).setOnClickListener { save() }
    }

    /** The stored user name is "first last"; the last word is taken as the last name. */
    private fun showName() {
        val name = prefs().getString("username", null).orEmpty().trim()
        firstNameField.setText(name.substringBeforeLast(' ', name))
        lastNameField.setText(if (name.contains(' ')) name.substringAfterLast(' ') else "")
    }

    private fun showPicture(url: String?) {
        if (!url.isNullOrBlank())
            Picasso.get().load(url).into(pictureView)
    }

    override fun onEventMainThread(event: BusEvent) {
        when (event.command) {
            "cmdMediaSelected" -> if (event.text == screenName) event.media?.let { uploadPicture(it) }
            "cmdPhotoUploaded" -> if (event.text == screenName) event.media?.url?.let { resizePicture(it) }
            else -> super.onEventMainThread(event)
        }
    }

    private fun uploadPicture(media: Media) {
        showProgress(R.string.uploading)
        // Dismissing the dialog, also by the user, cancels the upload
        progressDialog?.setOnDismissListener { BusEvent("cmdPhotoUploadCancel", screenName).post() }
        EditorUploader(this, listOf(media), EditorUploader.PhotoResizingLogic.Original, null, MediaPickingFlow.ADD_IMAGE, item = screenName).upload()
    }

    /** The uploaded picture is resized on the server; its answer saves the picture ([UploadProfilePictureCallback]). */
    private fun resizePicture(url: String) {
        FirestarterK<JSONObject>(
            scope = lifecycleScope,
            endpoint = AppConfig.BUSINESS_IMAGE_RESIZE_PATH,
            params = defaultParams().put("company_id", companyId()).put("src", url).toJsonBody(),
            env = AppConfig.apiEnvironment(),
            doNotAppendCredentials = shouldSkipCredentials(),
            method = MethodType.POST,
            completion = UploadProfilePictureCallback(url, this)::invoke
        )
    }

    /** Saves the names (once a first name is filled in, as [save] asks), and [pictureUrl] when a new picture was uploaded. */
    fun saveWithPictureUrl(pictureUrl: String?) {
        if (saving) return
        saving = true
        showProgress(R.string.save)

        val details = mutableListOf<Pair<String, Any?>>()
        if (!firstNameField.text.isNullOrBlank())
            details += listOf(
                BrandKitField.FIRST_NAME.fieldName to firstNameField.text.toString().trim(),
                BrandKitField.LAST_NAME.fieldName to lastNameField.text.toString().trim()
            )
        if (pictureUrl != null)
            details += "profile_picture" to pictureUrl

        updateUserDetails(*details.toTypedArray(), onFailure = {
            saving = false
            hideProgress()
            true
        }) {
            saving = false
            hideProgress()
            showPicture(pictureUrl)
            finish()
        }
    }

    private fun save() {
        if (firstNameField.text.isNullOrBlank()) {
            firstNameField.error = getString(R.string.please_enter_a_first_name)
            return
        }
        saveWithPictureUrl(null)
    }

    /** Errors are only shown while the screen is up. */
    fun canShowErrors(): Boolean = running && !isFinishing

    /** Reports a failed request of this screen: [messageId] to the user, [reason] to the log. */
    fun showError(result: ApiResult<*>, messageId: Int, reason: String) {
        saving = false
        hideProgress()
        logThrowable(5, Exception("$reason failed with status ${result.status}"))
        showToastRes(messageId)
    }
}
