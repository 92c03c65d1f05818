/*
 * Passes the unsupported_operation string resource to showToastRes on the receiver.
 */
package com.dorderio.core.activity

import com.dorderio.core.util.showToastRes

import com.dorderio.businesscards.R

inline fun ToolbarActivity.showUnsupportedOperationToast() {
    showToastRes(R.string.unsupported_operation)
}
