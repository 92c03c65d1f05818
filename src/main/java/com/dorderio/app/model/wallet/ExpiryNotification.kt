/*
 * Wraps one required Boolean flag that enables or disables the expiry notification.
 */
package com.dorderio.app.model.wallet

data class ExpiryNotification(
  val enableNotification: Boolean
)
