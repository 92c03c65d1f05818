package com.dorderio.app.utilities

import com.dorderio.core.util.logThrowable
import java.util.concurrent.CancellationException

val hasCompanyDataOrBusinessRole: Boolean
    get() = hasCompanyData() || hasBusinessRole()

/**
 * The stored company is read only when personal flow is blocked; otherwise the account id is used.
 */
val activeCompanyId: Long
    get() = if (!isPersonalFlowBlocked()) accountId else try {
        preferences.getLong("prefsKeyActiveCompany", accountId)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        logThrowable(5, e)

        // The id may have been stored as an int
        try {
            preferences.getInt("prefsKeyActiveCompany", accountId.toInt()).toLong()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            logThrowable(6, e)
            accountId
        }
    }

val hasPaidOrGuestLibraryAccess: Boolean
    get() = hasPaidAccess() || isGuestFreeLibrary()

val showCompanyAssets: Boolean
    get() = isSpecialAccount() && preferences.getBoolean("prefsKeyShowCompanyAssets", true)

val isFreeAccountAllowed: Boolean
    get() = isFreeAccount()
