package com.dorderio.app.fragments.create

import com.dorderio.app.utilities.currentCompany
import com.dorderio.app.utilities.isCompanyUser

/**
 * Fetches the data of the user's company, if there is one. The result is not used here.
 **/
internal suspend fun onCreateUsage() {
  // Only company users have a company whose collections can be fetched.
  if (isCompanyUser()) {
    currentCompany()?.fetchPreviewCollections()
  }
}
