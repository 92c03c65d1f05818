/*
 * Property reference that reads a TemplatePlaceholder's pendingResize value when called with a
 * placeholder.
 */
package com.dorderio.app.activity

import com.dorderio.app.model.TemplatePlaceholder

internal val pendingResize = TemplatePlaceholder::pendingResize
