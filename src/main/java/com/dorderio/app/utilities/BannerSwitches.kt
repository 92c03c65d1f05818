package com.dorderio.app.utilities

import androidx.viewpager.widget.ViewPager
import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.DrawerItem
import com.dorderio.app.model.Cache
import com.dorderio.app.network.PaymentRepository
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.Search

/*
 * What the carousel of feature banners on the main screen asks about the account and the app
 * to choose its pages.
 */

/** The workspace is on a customization trial (its plan has a trial expiry). */
val isCustomizationTrial: Boolean get() = currentCompany()?.hasTrialExpiry == true

/** The account's subscription state has been synced from the server. */
fun hasSubscriptionData(): Boolean = userPreferences().contains(AppConfig.PREFS_KEY_SUBSCRIPTION_EXPIRATION)

/** Documents (PDFs) can be edited in this app. */
fun hasDocuments(): Boolean = hasPdfEditorTool()

/** The micro app this build is; null for the full app. */
val microApps: MicroApp? get() = currentMicroApp()

/** The micro app is still offered (the configuration has not switched it off). */
fun MicroApp.isValid(): Boolean = isAvailable

/** The user has made digital cards. */
fun hasDigitalCards(): Boolean = !Cache.digitalCards.isNullOrEmpty()

/** The plan lets the user share it with a team. */
val canShare: Boolean get() = canManageTeam() && hasSubscription()

/** The user has fonts of their own. */
fun hasCustomFonts(): Boolean = Fonts.customFonts.isNotEmpty()

/** PDFs can be annotated (edited) in this app. */
val canAnnotate: Boolean get() = canEditPdf()

/** This app has the Images section. */
fun hasImages(): Boolean = DrawerItem.IMAGES.isEnabled()

/** Reloads the user's plan (licence) from the server. */
suspend fun PaymentRepository.syncLicense() = Dorderio.repository.refreshSubscriptionInfo(true)

/** The screen's toolbar has a search field. */
val ToolbarActivity.hasSearchBar: Boolean get() = (this as? Search)?.searchAction != null

/** The toolbar's search field is open. */
val ToolbarActivity.isSearchExpanded: Boolean get() = (this as? Search)?.searchAction?.isActionViewExpanded == true

/** Pads the pager's sides so the neighbouring pages peek in (with clipToPadding off). */
fun ViewPager.setPagerPadding(padding: Int) = setPadding(padding, paddingTop, padding, paddingBottom)
