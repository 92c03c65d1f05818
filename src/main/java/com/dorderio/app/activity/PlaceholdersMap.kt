/*
 * Property reference that reads a TemplatePlaceholderGroup's entries when called with a group.
 */
package com.dorderio.app.activity

import com.dorderio.app.model.TemplatePlaceholderGroup

internal val placeholders = TemplatePlaceholderGroup::entries
