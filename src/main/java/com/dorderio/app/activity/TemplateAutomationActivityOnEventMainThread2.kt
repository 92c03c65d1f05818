/*
 * Applies the MlsResult carried by a bus event to a weakly held TemplateAutomationActivity. It
 * stores the images and calls next() on the UI thread when selectedPosition is 0. The placeholder
 * and fragment updates run only when the result id differs from the stored one. Every activity
 * access goes through weakRef.get(), so those steps do nothing once the activity is gone.
 */
package com.dorderio.app.activity

import androidx.core.util.forEach
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.MlsResult
import com.dorderio.core.base.Pager
import com.dorderio.core.base.gson
import com.dorderio.core.util.WeakRefHolder
import com.dorderio.core.util.ensureArguments
import com.dorderio.core.util.uiThread
import com.google.gson.reflect.TypeToken

suspend fun WeakRefHolder<TemplateAutomationActivity>.onEventMainThread2(event: BusEvent) {
    with(event.data as MlsResult) {
        // An empty list becomes null, so the fragments' image argument is removed instead of being
        // set to an empty JSON list.
        val images = this.images.takeIf { it.isNotEmpty() }

        weakRef.get()?.mlsImages = images

        uiThread {
            if (selectedPosition == 0)
                weakRef.get()?.next()
        }

        if (id != weakRef.get()?.mlsResultId) {
            weakRef.get()?.mlsResultId = id
            weakRef.get()?.mlsResultKey = listKey

            weakRef.get()?.fillPlaceholders(this)

            weakRef.get()?.fragments?.forEach { _, fragment ->
                if (images != null)
                    fragment.ensureArguments().putString(
                            "argMlsImages",
                            gson.toJson(images, object : TypeToken<List<MlsResult.ImageUrls>>() {}.type)
                    )
                else
                    fragment.ensureArguments().remove("argMlsImages")
            }

            uiThread { fragments.forEach { _, fragment -> fragment.refresh() } }
        }
    }
}
