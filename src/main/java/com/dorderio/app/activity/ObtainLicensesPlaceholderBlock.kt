/*
 * Replaces a placeholder's media with a licensed copy, storing the licensed URL as its value and
 * the thumbnail URL as its extra.
 */
package com.dorderio.app.activity

import com.dorderio.app.Dorderio
import com.dorderio.app.model.TemplatePlaceholder

class ObtainLicensesPlaceholderBlock(private val placeholder: TemplatePlaceholder, private val activity: TemplateAutomationActivity) {

    suspend fun execute() {
        // Placeholders whose media doesn't parse are left unchanged.
        placeholder.parseMedia()?.let { media ->
            val s = Dorderio.paymentRepository.obtainLicenseFor(media, activity.brandKitContext).first().toMedia()

            placeholder.value = s.url
            placeholder.extra = s.thumbUrl
        }
    }
}
