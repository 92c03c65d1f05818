/*
 * Handles a failed editor save once the idle network connections have been closed. A payload
 * carrying both an "origin" string and an "elements" key is applied as saved elements and then
 * routed to the cart block, an autosave warning, or the pending export. Any other input is read as
 * an error message. Auth-style errors lead to a silent sign-in, and then either a retry or a
 * logout. A changed fast connection gets a retry. Everything else gets a support popup or a
 * non-cancelable alert, whose text depends on the current and previous network status.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.ExportFlow
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.lastRefreshTime
import com.dorderio.app.utilities.LogOutFlow
import com.dorderio.app.utilities.dismissSupport
import com.dorderio.app.utilities.findCompany
import com.dorderio.app.utilities.logOut
import com.dorderio.app.utilities.showLoading
import com.dorderio.app.utilities.showSupportPopup
import com.dorderio.app.utilities.test.editor
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes
import com.dorderio.core.util.createMessageAlert
import com.dorderio.core.util.error
import com.dorderio.core.util.info
import com.dorderio.core.util.isStationaryNetworkActive
import com.dorderio.core.util.isVpnOrProxyActive
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.logWarning
import com.dorderio.core.util.networkStatus
import com.dorderio.core.util.optStringOrNull
import com.dorderio.core.util.showWithButtonDescriptions
import com.dorderio.core.util.uiNowDispatcher
import com.dorderio.core.util.warn
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject
import kotlinx.coroutines.invoke

suspend fun DesignEditorActivity.handleSavingError(joParams: JSONObject?, jaParams: JSONArray?, string: String?, autoSave: Boolean) {
    FirestarterK.closeIdleConnectionsSuspending()
    // The error text comes first from the object's "error" field, then from the serialized array,
    // then from the plain string. For example, an object without "error" plus a non-null array
    // yields the array's JSON text.
    val error = joParams?.optStringOrNull("error") ?: jaParams?.toString() ?: string
    val networkStatus = applicationContext.networkStatus()
    // Both flags are substring checks on the status text. A status containing "(online)" but not
    // "(SLOW!)" counts as a usable fast connection.
    val hasNetworkAccess = "(online)" in networkStatus
    val slowConnection = "(SLOW!)" in networkStatus
    info("NETWORK STATUS: $networkStatus")

    if (joParams?.optStringOrNull("origin") != null && joParams.has("elements")) {
        // With no saving error log, the payload counts as invalid. It is reported once the UI is
        // idle, and the method returns before the saving state changes.
        if (savingErrorLog.isEmpty()) {
            error(Exception("INVALID SAVING ERROR $joParams"))

            runWhenUiIdle {
                reportSavingIssue(autoSave, "after clearing shopping cart due to invalid saving error $joParams")
            }
            return
        }

        (uiNowDispatcher()) {
            rsources.resolveSavedElements(joParams, this)
        }

        // Failures to map the pending save action to an export flow are logged and treated as no export flow
        val exportFlow = hasPendingSaveAction()?.let {
            try {
                ExportFlow.valueOf(actionOnSave!!.name)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                logThrowable(3, e)
                null
            }
        }

        // The saving state is set before any of the three outcomes runs, including the
        // warning-only autosave case.
        setSaving(true)

        // The first match wins. A non-empty cart blocks even a manual save, and only a manual save
        // with an empty cart reaches the export, using resavePending before it is cleared.
        when {
            !isCartEmpty -> showBlockingDialog(getStringRes(R.string.shopping_cart), getStringRes(R.string.unable_to_autosave_your_project_with_items_in_your_shopping_cart))
            autoSave -> warn("Editor autosave blocked by shopping cart widget")
            else -> continueWithExport(exportFlow, resavePending)
        }

        resavePending = false
    } else {
        // Only an auth-style error more than 45 seconds after the session was last renewed triggers
        // silent sign-in. For example, a renewal 30 s ago falls through to the other branches.
        if (error != null && (System.currentTimeMillis() - lastRefreshTime()) / 1000 >= 45 && (error.contains("Username could not be found") || error.contains("Invalid credentials", true) || error.contains("Expired JWT token", true))) {
            // resavePending stays set if a silent sign-in was needed before the attempt or is
            // still needed after it.
            val wasClosing = needsSilentSignIn
            val (success, company) = silentSignIn("EDITOR page: save")
            resavePending = needsSilentSignIn || wasClosing
            if (success)
                return retrySaveLater(autoSave, "after silent sign in due to editor.page.saving.error $error")
            // When sign-in fails, the editor exits and logs out. A company value that does not
            // parse as a Long passes a null company.
            showLoading()
            forceExit()
            logOut(LogOutFlow.SILENT, company = company?.toLongOrNull()?.let(::findCompany))
        } else if (hasNetworkAccess && !slowConnection && networkStatus != lastSavedNetworkStatus) {
            return retrySaveLater(autoSave, "after connection related editor.page.saving.error")
        } else {
            // A negative saved version shows the support popup and skips the alert entirely.
            if (savedVersion < 0) {
                return showSupportPopup("saving_issue", getStringRes(R.string.terrible_failure), R.string.please_try_again_later_or_contact_support_at_s, { onSupportPopupClosed() }, task = {
                    logEditorException("saving_issue", Exception("Editor exception: $error"))
                })
            }

            resavePending = false
            // The current and last statuses are combined. For example, being online now after a
            // last status without "(online)" makes networkAlwaysAvailable false, which selects the
            // lost-connection title and an empty middle line.
            val networkAlwaysAvailable = hasNetworkAccess && lastNetworkStatus.contains("(online)")
            val networkEverSlow = slowConnection || lastNetworkStatus.contains("(SLOW!)")

            // The UI-dispatcher result decides both the message text and whether an exit button is
            // offered.
            val informDesignStoredLocally = (uiNowDispatcher()) {
                informDesignStoredLocally()
            }

            dismissSupport()
            setSaving(true)
            val savingErrorTitle = getStringRes(if (networkAlwaysAvailable && !networkEverSlow) R.string.we_are_having_trouble_saving_your_project else R.string.you_have_lost_your_internet_connection)
            val messageBecauseConnection = if (informDesignStoredLocally)
                getStringRes(R.string.but_your_design_was_successfully_stored_locally_on_your_device_etc)
            else {
                val message2 = getStringRes(R.string.do_not_close_the_app_etc)
                val message3 =
                    when {
                        !networkAlwaysAvailable ->
                            ""
                        networkEverSlow ->
                            getStringRes(R.string.we_strongly_advice_against_using_edge_or_gprs) + " " + getStringRes(R.string.please_connect_to_a_wifi_network_etc)
                        !isStationaryNetworkActive() ->
                            getStringRes(R.string.please_connect_to_a_wifi_network_etc)
                        isVpnOrProxyActive() ->
                            getStringRes(R.string.please_try_turning_off_any_vpns_or_proxies)
                        else ->
                            getStringRes(R.string.please_confirm_your_wifi_is_working_etc)
                    }
                val message4 = getStringRes(R.string.finally_return_here_and_tap_save_to_prevent_losing_all_your_work)
                "$message2\n$message3\n$message4"
            }

            createMessageAlert(message = messageBecauseConnection, title = savingErrorTitle) {
                positiveButton(R.string.save) {
                    scheduleSave(reason = "after editor.page.saving.error popup due to error $error")
                }

                if (informDesignStoredLocally)
                    negativeButton(R.string.exit) {
                        warn("User force exited editor after saving_issue and version $savedVersion already stored locally")
                        forceExit()
                    }

                if (networkAlwaysAvailable && !networkEverSlow) {
                    // On a steady fast connection, the help button appears only if support is
                    // already blocked or saveRetryCount is -1 or less. Otherwise contact is
                    // blocked without a help button.
                    if (!isSupportBlocked && saveRetryCount > -1) {
                        contactBlocked = true
                        info("User blocked from contacting us with saving_issue until saving fails again")
                    } else {
                        neutralButton(R.string.help) {
                            logEditorException("saving_issue", Exception("Editor exception: $error"))
                        }
                    }
                } else {
                    // On a missing or slow connection, a warning is always logged. Contact is
                    // blocked once, unless it is already blocked or the retry count is -1 or less.
                    logWarning(Exception("User blocked from contacting us with saving_issue, network status $networkStatus${if (networkStatus != lastSavedNetworkStatus) " changed from $lastNetworkStatus" else ""}"))

                    if (!contactBlocked && saveRetryCount > -1) {
                        contactBlocked = true
                        info("User blocked from contacting us with saving_issue until saving fails with non-network related error")
                    }
                }
            }.showWithButtonDescriptions(editor.button.save.key, editor.button.exit.key, editor.button.help.key)?.apply {
                // The shown dialog is kept in savingDialog and cannot be dismissed by a touch or
                // back press. A null result skips this setup.
                savingDialog = this
                setCanceledOnTouchOutside(false)
                setCancelable(false)

                setOnDismissListener {
                    // The identity check keeps a dismissed older dialog from clearing a newer one
                    // stored in savingDialog.
                    if (savingDialog === it) savingDialog = null
                }
            }

            // With items in the cart, a blocking dialog with the same title and text is shown as
            // well.
            if (!isCartEmpty) {
                showBlockingDialog(savingErrorTitle, messageBecauseConnection, isLocalBackup = informDesignStoredLocally)
            }
        }
    }
}
