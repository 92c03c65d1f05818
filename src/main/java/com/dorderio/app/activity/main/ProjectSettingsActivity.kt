/*
 * Lets the user edit a project's name, description and privacy, and sends the changes to the
 * server only when the screen is left. onCreate loads the project from the intent and copies its
 * values into the fields and into the isPublic and teamShared flags. It then offers one of three
 * privacy controls: a dialog, a switch, or nothing. The dialog and the switch both write the flags
 * and then call refreshPrivacyUi, which redraws the labels and icon from them. handleBackPressed
 * compares the fields and flags with the project, PATCHes any difference, updates the caches and
 * finishes.
 */
package com.dorderio.app.activity.main

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.ApiEnvironment
import com.dorderio.app.model.Project
import com.dorderio.app.model.updateProjectInCaches
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.companyId
import com.dorderio.app.utilities.getProjectExtra
import com.dorderio.app.utilities.handleRestrictedFeature
import com.dorderio.app.utilities.isRestrictedAccount
import com.dorderio.app.utilities.isTeamAccount
import com.dorderio.app.utilities.newJsonObject
import com.dorderio.app.utilities.toRequestBody
import com.dorderio.app.utilities.toast
import com.dorderio.app.utilities.toastError
import com.dorderio.app.utilities.test.TestKey
import com.dorderio.app.utilities.test.projectSettings
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.createAlertDialog
import com.dorderio.core.util.dismissSafely
import com.dorderio.core.util.inflate
import com.dorderio.core.util.onTextChanged
import com.dorderio.core.util.setTextResource
import com.dorderio.core.util.showDialog
import com.dorderio.core.util.textString
import com.dorderio.businesscards.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import kotlin.LazyThreadSafetyMode
import org.json.JSONObject

class ProjectSettingsActivity : ToolbarActivity() {

    /**
     * Assigned at the start of onCreate, before any early finish, so handleBackPressed can always
     * read it; it keeps the saved values until a PATCH succeeds.
     */
    private lateinit var project: Project
    /**
     * Pending privacy choice shown on screen; it is copied into project only after a successful
     * update.
     */
    private var teamShared = false
    private var isPublic = false

    /**
     * Views are looked up on first use, after the layout is set; NONE skips locking, so these must
     * be read from a single thread.
     */
    private val nameField by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.etProjectName) as EditText }
    private val descriptionField by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.etProjectDescription) as EditText }
    private val publicSwitch by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.sPublic) as CompoundButton }
    private val privacyButton by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.bPrivacy) as MaterialButton }
    private val copyLinkButton by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.bCopyLink) as TextView }
    private val nameLayout by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.tilName) as TextInputLayout }
    private val privacyText by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.tvPrivacy) as TextView }
    private val privacyLayout: View by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.llPrivacy) }

    override val layoutId = R.layout.activity_project_settings

    /**
     * Only registers views under test keys; it has no effect on behaviour.
     */
    override fun onCreateView(savedInstanceState: Bundle?) {
        projectSettings.textField.projectName.set(nameField)
        projectSettings.textField.description.set(descriptionField)
        projectSettings.switch.public.set(publicSwitch)
        projectSettings.button.privacy.set(privacyButton)
        projectSettings.button.copyProjectLink.set(copyLinkButton)
    }

    // Saves changed settings on the way out; the activity finishes once the request completes
    override fun handleBackPressed(): Boolean {
        if (super.handleBackPressed())
            return true

        // Returning false lets the default handling pop the fragment back stack first.
        if (supportFragmentManager.backStackEntryCount > 0)
            return false

        // When nothing changed, false lets the screen close normally without any request.
        if (project.title == nameField.textString() && project.description == descriptionField.textString() && project.isPublic == isPublic && project.isTeamShared == teamShared)
            return false

        // An overlong name consumes the back press and keeps the screen open; the counter is
        // already visible at that point. For example, 256 characters against the maximum of 255
        // blocks leaving.
        if (nameField.length() > nameLayout.counterMaxLength)
            return true

        showProgress(R.string.updating)

        // Values are snapshotted so the callback stores exactly what was sent; the local
        // teamShared shadows the field.
        val name = nameField.textString()
        val description = descriptionField.textString()
        val public = isPublic
        val teamShared = this.teamShared

        val json = newJsonObject()
            .put("name", name)
            .put("description", description)
            .put("is_public", public)
            .put("is_team_shared", teamShared)

        // The path is built from the company id and the project's encodedId.
        FirestarterK<JSONObject>(
            lifecycleScope,
            endpoint = "brand/companies/%1\$s/designs/%2\$s".format(companyId(), project.encodedId),
            params = json.toRequestBody(),
            env = ApiEnvironment.businessApiUrl(),
            method = MethodType.PATCH
        ) { resultOfUpdating ->
            if (resultOfUpdating.status != 200) {
                // On failure, if neither privacy flag was changed a generic error is shown,
                // otherwise a privacy message. For example, changing only the team flag from false
                // to true shows could_not_change_privacy.
                if (project.isPublic == public) {
                    if (project.isTeamShared == teamShared)
                        toastError()
                    else
                        toast(R.string.could_not_change_privacy)
                } else
                    toast(R.string.could_not_change_privacy)
            } else {
                // Only a 200 response copies the new values into project; on failure it keeps the
                // old ones.
                project.title = name
                project.description = description
                project.isPublic = public
                project.isTeamShared = teamShared
            }

            // Runs on success and failure alike, so the screen always closes once the request
            // completes.
            updateProjectInCaches(this, project)

            hideProgress()
            finish()
        }

        // Consumes the back press; finishing is left to the callback.
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTitle(R.string.project_settings)

        // A missing extra gives a blank Project, which the check below then rejects when its
        // encodedId or pages are empty.
        project = intent.getProjectExtra() ?: Project()

        if (project.encodedId.isEmpty() || project.pages.isEmpty()) {
            finish()
            return
        }

        // The counter stays hidden until the text length reaches this maximum; see onTextChanged
        // below.
        nameLayout.counterMaxLength = 255

        nameField.onTextChanged { s, _, _, _ ->
            nameLayout.isCounterEnabled = s.length >= nameLayout.counterMaxLength
        }

        nameField.setText(project.title)
        descriptionField.setText(project.description)
        isPublic = project.isPublic
        teamShared = project.isTeamShared

        // Three cases: a privacy dialog for shareable projects or team accounts, a public switch
        // for the owner, or no privacy controls at all.
        if (project.isShareableWithOthers || isTeamAccount()) {
            privacyButton.setOnClickListener { showPrivacyDialog() }
        } else {
            if (project.isOwnedByCurrentUser) {
                publicSwitch.visibility = View.VISIBLE
                publicSwitch.isChecked = isPublic

                // Turning public off also clears teamShared, so the switch path never leaves the
                // team flag set on its own.
                publicSwitch.setOnCheckedChangeListener { _, isChecked ->
                    isPublic = isChecked

                    if (!isChecked) {
                        teamShared = false
                    }

                    refreshPrivacyUi()
                }

                // Hides the icon, since refreshPrivacyUi skips icons while the switch is visible;
                // tapping the button flips the switch, which fires the listener above.
                privacyButton.iconTint = ColorStateList.valueOf(Color.TRANSPARENT)
                privacyButton.setOnClickListener { publicSwitch.isChecked = !publicSwitch.isChecked }
            } else {
                privacyText.visibility = View.GONE
                privacyLayout.visibility = View.GONE
            }
        }

        copyLinkButton.setOnClickListener {
            if (isRestrictedAccount()) {
                handleRestrictedFeature("Copy Link")
            } else {
                // The second argument is true only when the project is neither public nor team
                // shared.
                project.copyLinkToClipboard(this, !isPublic && !teamShared)
            }
        }

        refreshPrivacyUi()
    }

    private fun showPrivacyDialog() {
        val contentView = inflate(R.layout.dialog_project_privacy)

        createAlertDialog(R.string.select_project_privacy, contentView).showDialog()?.run {
            // Each option closes the dialog and sets both flags from the clicked id, so bPrivate
            // leaves both false.
            fun bind(id: Int, key: TestKey) {
                contentView.findViewById<View>(id).run {
                    key.set(this)

                    setOnClickListener {
                        dismissSafely()

                        isPublic = it.id == R.id.bPublic
                        teamShared = it.id == R.id.bTeam

                        refreshPrivacyUi()
                    }
                }
            }

            bind(R.id.bPrivate, projectSettings.button.private)
            bind(R.id.bTeam, projectSettings.button.team)
            bind(R.id.bPublic, projectSettings.button.public)

            // Pre-selects the current state; public takes precedence over team.
            contentView.findViewById<RadioGroup>(R.id.rgPrivacy).check(
                when {
                    isPublic -> R.id.rbPublic
                    teamShared -> R.id.rbTeam
                    else -> R.id.rbPrivate
                }
            )
        }
    }

    private fun refreshPrivacyUi() {
        // This label depends on the account type through isTeamAccount, not on the teamShared
        // flag.
        copyLinkButton.setTextResource(if (!isPublic && !isTeamAccount()) R.string.get_private_link else R.string.copy_project_link)

        privacyButton.setTextResource(
            when {
                isPublic -> R.string.anyone
                teamShared -> R.string.team
                else -> R.string.onlyme
            }
        )

        // The icon is set only when the switch is hidden, matching the transparent tint used in
        // the switch path.
        if (publicSwitch.visibility != View.VISIBLE)
            privacyButton.setIconResource(
                when {
                    isPublic -> R.drawable.ic_public_24dp
                    teamShared -> R.drawable.ic_share_24dp
                    else -> R.drawable.ic_lock_24dp
                }
            )
    }
}
