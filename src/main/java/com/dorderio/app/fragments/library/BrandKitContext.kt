package com.dorderio.app.fragments.library

import com.dorderio.app.AppConfig
import com.dorderio.app.model.brandKitFolders
import com.dorderio.app.model.brandKitLogos
import com.dorderio.app.utilities.hasWorkspace
import com.dorderio.core.util.logThrowable
import org.json.JSONObject

/**
 * Where brand kit assets are shown and whose they are: the user's own ("my assets") or the
 * workspace's, in the brand kit screens, in the editor, while managing them, as placeholders, or
 * during the brand kit setup. The ordinal travels in the "argBrandKitContext" extra.
 */
enum class BrandKitContext(
    /** The assets belong to the workspace (company), not to the user. */
    val isCompany: Boolean,
    /** Shown in the editor, where assets are picked for a design. */
    val isEditor: Boolean = false,
    /** Opened to manage (add, edit, remove) the assets. */
    val isManager: Boolean = false,
    /** The assets fill template placeholders. */
    val isPlaceholder: Boolean = false
) {
    USER_ASSETS(false),
    COMPANY_ASSETS(true),
    EDITOR_USER_ASSETS(false, isEditor = true),
    EDITOR_COMPANY_ASSETS(true, isEditor = true),
    MANAGE_USER_ASSETS(false, isManager = true),
    MANAGE_COMPANY_ASSETS(true, isManager = true),
    USER_PLACEHOLDERS(false, isPlaceholder = true),
    COMPANY_PLACEHOLDERS(true, isPlaceholder = true),

    /** The workspace's brand kit while it is set up. */
    SETUP(true, isManager = true);

    fun isWorkspace(): Boolean = isCompany

    fun isBrandKitSetup(): Boolean = this == SETUP

    /** Whether the brand kit of this context holds any logos to pick from. */
    fun showsLogos(): Boolean = brandKitLogos.values.any { it.isNotEmpty() }

    /** The context the editor opens by default: the workspace's assets where there is a workspace. */
    val isPrimary: Boolean
        get() = this == defaultContext()

    /** Whether the brand kit of this context holds any folders to show. */
    val showsBrandedFolders: Boolean
        get() = brandKitFolders.values.any { it.isNotEmpty() }

    /** The editor offers the user's and the workspace's assets together. */
    val isAllAssets: Boolean
        get() = isEditor

    /** Assets are administered here rather than only used. */
    val isAdmin: Boolean
        get() = isManager

    /** Whose assets the endpoints address: true for the workspace's. */
    val owner: Boolean
        get() = isCompany

    fun apiScope(): Boolean = isCompany

    /** Base URL of the asset endpoints. */
    val baseUrl: String
        get() = AppConfig.apiUrl

    /** Path key of the owner, "company" or "user". */
    val contextKey: String
        get() = if (isCompany) "company" else "user"

    /** Workspace assets that only members with the manage permission may change. */
    fun isRestricted(): Boolean = isCompany && !isManager

    /** The context of the same kind for the workspace's or the user's assets. */
    fun forCompany(company: Boolean): BrandKitContext =
        if (company == isCompany) this
        else entries.first { it.isCompany == company && it.isEditor == isEditor && it.isManager == isManager && it.isPlaceholder == isPlaceholder }

    fun matching(company: Boolean): BrandKitContext = forCompany(company)

    companion object {
        /** The editor context of the workspace the user works in, or of the user's own assets. */
        fun defaultContext(): BrandKitContext = if (hasWorkspace()) EDITOR_COMPANY_ASSETS else EDITOR_USER_ASSETS

        val default: BrandKitContext
            get() = defaultContext()

        /** The brand kit context of the account the user works in now. */
        fun current(): BrandKitContext = if (hasWorkspace()) COMPANY_ASSETS else USER_ASSETS

        val forUserCurrently: BrandKitContext
            get() = current()

        fun defaultPlaceholderContext(): BrandKitContext = if (hasWorkspace()) COMPANY_PLACEHOLDERS else USER_PLACEHOLDERS

        /**
         * Called when the user switches account; the contexts are derived from the active account
         * on each call, so nothing is kept that would need clearing.
         */
        fun reset() = Unit

        /** Logs an asset of a brand kit response that could not be read, with the JSON it came from. */
        fun logInvalidAsset(joItem: JSONObject, t: Throwable) =
            logThrowable(6, Exception("Invalid brand kit asset: $joItem", t))
    }
}
