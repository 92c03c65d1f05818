/*
 * Tracks which networks are connected, keyed by their string form, and shows snackbars when the
 * editor loses every connection or gets one back. On construction it fills the set on the IO
 * dispatcher with networks that are connected and validated, warns at once if there are none, and
 * then registers itself for network changes. onLost records when the last network goes, and
 * onAvailable compares that time with now. A return within 100 ms is treated as a network switch
 * and the warning is dismissed; otherwise a restored snackbar is shown. Both callbacks lock the
 * instance around the shared set.
 */
package com.dorderio.app.activity.main

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.utilities.Analytics
import com.dorderio.businesscards.R
import com.dorderio.core.base.resolveColor
import com.dorderio.core.util.IO
import com.dorderio.core.util.UI
import com.dorderio.core.util.getConnectivityManager
import com.dorderio.core.util.info
import com.dorderio.core.util.warn
import com.google.android.material.snackbar.Snackbar
import java.lang.ref.WeakReference
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NetworkCallback(private val activity: DesignEditorActivity) : ConnectivityManager.NetworkCallback() {
/**
 * An empty set means the editor currently has no connection.
 */
private val connectedNetworks = mutableSetOf<String>()
/**
 * Stays 0 until the first full loss, so the reconnect gap is then huge and never looks like a
 * switch.
 */
private var lostTimeMillis = 0L

init {
activity.lifecycleScope.launch(IO) {
val connectivityManager = getConnectivityManager(activity.applicationContext)
// At start only networks that report connected and have the validated capability are counted;
// onAvailable later adds networks without this check.
val connectedNetworksNow = connectivityManager.allNetworks.filter {
val networkInfo = connectivityManager.getNetworkInfo(it)
if(networkInfo != null && networkInfo.isConnected) {
val networkCapabilities = connectivityManager.getNetworkCapabilities(it)
networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
} else false
}

connectedNetworksNow.forEach { network -> connectedNetworks.add(network.toString()) }

if (connectedNetworks.isNotEmpty())
info("Connected networks ${connectedNetworks.joinToString()}")
else
withContext(UI) { showLostConnectionWarning() }

// Networks already in the set are not added twice if a callback reports them again.
registerNetworkCallback(connectivityManager)
}
}

/**
 * Must run on the main thread because it shows a snackbar. The OK action has an empty body, and
 * the snackbar closes when the action is pressed.
 */
private fun showLostConnectionWarning() {
warn("User completely lost connection in editor")
lostTimeMillis = System.currentTimeMillis()
activity.showSnackbar(
R.string.you_have_lost_your_internet_connection,
Snackbar.LENGTH_INDEFINITE
)?.apply {
view.setBackgroundColor(activity.resolveColor(R.color.error))
setAction(android.R.string.ok) {}
}
}

private fun registerNetworkCallback(connectivityManager: ConnectivityManager) {
connectivityManager.registerNetworkCallback(
NetworkRequest.Builder().build(),
this
)
}

/**
 * The editor reloads only if it is not loaded or has no valid page; otherwise the action only
 * dismisses the snackbar.
 */
private fun reconnectEditor(activity: DesignEditorActivity) {
if (!activity.isEditorLoaded || activity.pageIndex < 0) {
Analytics.track("Reloading editor reconnect")
activity.reloadEditor(force = true)
}
}

override fun onAvailable(network: Network) {
synchronized(this) {
info("Connection to network $network restored")
// Read before the add, so it is true only for the first network after the set was empty.
val isFirstConnectivityAfterLost = connectedNetworks.isEmpty()
connectedNetworks.add(network.toString())
// Example: a loss at 1000 ms and a return at 1060 ms give a gap of 60, under 100, so the warning
// is dismissed.
val connectionGap = System.currentTimeMillis() - lostTimeMillis
// A network coming back right after the loss was only a switch between networks
if (connectionGap < 100L && isFirstConnectivityAfterLost && connectedNetworks.isNotEmpty()) {
info("User hasn't really lost connection in editor, ignore the above lost connection warning")
activity.lifecycleScope.launch(UI) { (activity.snackbarReference?.get() as Snackbar?)?.dismiss() }
} else if (isFirstConnectivityAfterLost && connectedNetworks.isNotEmpty()) {
warn("User restored connection in editor")
// The snackbar is shown on the main thread, after a lost-connection warning queued there.
activity.lifecycleScope.launch(UI) {
// A page index of 0 or more counts as ready. When the editor is not ready, the snackbar stays
// until dismissed and offers a refresh.
val isEditorReady = activity.isEditorLoaded && activity.pageIndex > -1
val infiniteLongMessage = !isEditorReady
val snackbar = activity.showSnackbar(
R.string.connection_restored,
if (infiniteLongMessage) Snackbar.LENGTH_INDEFINITE else Snackbar.LENGTH_LONG
)?.apply {
view.setBackgroundColor(activity.resolveColor(R.color.green))
if (infiniteLongMessage)
setAction(R.string.refresh) { reconnectEditor(activity) }
}
// The snackbar is held weakly on the activity, and SnackbarDismissCallback clears that field once
// it is dismissed.
if (infiniteLongMessage && snackbar != null) {
snackbar.addCallback(SnackbarDismissCallback(activity))
activity.connectionRestoredSnackbar = WeakReference(snackbar)
}
}
}
info("Connected networks ${connectedNetworks.joinToString()}")
}
}

override fun onLost(network: Network) {
synchronized(this) {
info("Connection to network $network lost")
// remove returns false for a network that is not tracked, so losing it never triggers the warning.
val connectionRemoved = connectedNetworks.remove(network.toString())
if (connectionRemoved && connectedNetworks.isEmpty()) {
// The loss time is kept at once so an onAvailable that follows soon reads it; the snackbar is
// shown on the main thread.
lostTimeMillis = System.currentTimeMillis()
activity.lifecycleScope.launch(UI) { showLostConnectionWarning() }
}
if (connectedNetworks.isNotEmpty())
info("Connected networks ${connectedNetworks.joinToString()}")
}
}
}
