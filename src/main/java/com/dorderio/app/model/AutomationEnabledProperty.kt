/*
 * Exposes Template's isAutomationEnabled as a reusable property reference getter.
 */
package com.dorderio.app.model

internal val automationEnabledProperty = Template::isAutomationEnabled
