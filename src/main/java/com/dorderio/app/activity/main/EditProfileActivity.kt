package com.dorderio.app.activity.main

import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import com.dorderio.app.model.BrandKitField
import com.dorderio.app.network.ApiResult
import com.dorderio.app.network.UserRepository
import com.dorderio.app.utilities.updateUserDetails
import com.dorderio.businesscards.R
import com.dorderio.core.base.prefs
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.showToastRes
import com.squareup.picasso.Picasso
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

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

        // The stored user name is "first last"; the last word is taken as the last name.
        if (savedInstanceState == null) {
            val name = prefs().getString("username", null).orEmpty().trim()
            firstNameField.setText(name.substringBeforeLast(' ', name))
            lastNameField.setText(if (name.contains(' ')) name.substringAfterLast(' ') else "")
        }

        showPicture(prefs().getString("profile_picture", null))

        findViewById<android.view.View>(R.id.bSave).setOnClickListener { save() }
    }

    private fun showPicture(url: String?) {
        if (!url.isNullOrBlank())
            Picasso.get().load(url).into(pictureView)
    }

    /** Saves the names, and [pictureUrl] when a new picture was uploaded. */
    fun saveWithPictureUrl(pictureUrl: String?) {
        if (saving) return
        saving = true
        showProgress(R.string.save)

        val details = mutableListOf<Pair<String, Any?>>(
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
            firstNameField.error = getString(R.string.first_name)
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
