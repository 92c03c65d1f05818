/*
 * Contract for anything that exposes a view, which may be null.
 */
package app.view

import android.view.View

internal interface ViewProvider {
    val view: View?
}
