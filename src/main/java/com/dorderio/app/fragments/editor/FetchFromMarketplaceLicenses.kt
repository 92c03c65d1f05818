/*
 * Passes the elements to withLicensedAssets with BrandKitLogoOrIcon as the class argument, then
 * hands the returned list to the callback held in the WeakRefHolder through useRef.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.BrandKitLogoOrIcon
import com.dorderio.app.model.Licenseable
import com.dorderio.core.util.WeakRefHolder
import com.dorderio.core.util.useRef

private suspend fun OnlineElementPicker.fetchFromMarketplaceLicenses(
  elements: List<Licenseable>,
  holder: WeakRefHolder<(List<Licenseable>) -> Unit>
) {
  val withLicenses = elements.withLicensedAssets(BrandKitLogoOrIcon::class.java)

  holder.useRef { it(withLicenses) }
}
