/*
 * Processes editor layers and hands the result to a callback on the main thread. invoke passes the
 * stored elements, the selection flag and the activity's editorJson to processLayers. Its result
 * lambda calls prepareLayersWith, which launches in the activity's lifecycleScope and switches to
 * mainThread before invoking the callback.
 */
package com.dorderio.app.activity.main

import androidx.lifecycle.lifecycleScope
import com.dorderio.app.model.EditorElement
import com.dorderio.core.util.WeakRefHolder
import com.dorderio.core.util.launch
import com.dorderio.core.util.mainThread
import com.dorderio.core.util.ref

private class PrepareLayersWithLambda(
    private val elements: List<EditorElement>,
    private val inSelection: Boolean,
    private val activity: DesignEditorActivity,
    private val callback: (List<EditorElement>) -> Unit
) {
  companion object {
    fun prepareLayersWith(
        holder: WeakRefHolder<DesignEditorActivity>,
        activity: DesignEditorActivity,
        callback: (List<EditorElement>) -> Unit,
        list: List<EditorElement>
    ) {
      // Nothing is launched if the weakly held activity has already been cleared.
      holder.ref.get()?.launch(scope = activity.lifecycleScope) {
        mainThread { callback(list) }
      }
    }
  }

  suspend fun invoke(holder: WeakRefHolder<DesignEditorActivity>) {
    DesignEditorActivity.processLayers(
        holder,
        elements,
        inSelection,
        activity.editorJson,
        null,
        0,
    ) {
      prepareLayersWith(
          holder,
          activity,
          callback,
          it
      )
    }
  }
}
