/*
 * Base tour fragment that shows user details. On view creation it wires the refresh button and
 * then either shows the cached details or fetches them. Refresh hides the content and error views
 * and shows progress. On the activity's lifecycle scope it then shows the details with the content
 * view, or shows an error with the error view. Moving to the next page first clears generated
 * templates.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.DialogScreen
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Cache
import com.dorderio.app.network.model.UserDetailsResponse
import com.dorderio.app.utilities.showError
import com.dorderio.businesscards.R
import kotlinx.coroutines.launch

abstract class PlaceholderDetailsSetup : BaseFragment() {

    /**
     * Read once, when the fragment is constructed, and kept for this instance.
     */
    val brandKitContext: BrandKitContext = BrandKitContext.current()

    override fun next(page: Int, flow: List<DialogScreen>) {
        Cache.clearGeneratedTemplates()
        super.next(page, flow)
    }

    abstract val contentView: View?
    abstract val errorView: View?

    abstract fun showUserDetails(userDetails: Map<String, Collection<String>>)

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        setupIndicators()

        view?.findViewById<View>(R.id.bRefresh)?.setOnClickListener {
            refresh()
        }

        // A non-null cached map is shown without a network call; null triggers refresh.
        Cache.details?.let {
            showUserDetails(it)
        } ?: refresh()
    }

    private fun refresh() {
        errorView?.visibility = View.GONE
        contentView?.visibility = View.GONE
        setProgressVisibility(View.VISIBLE)

        // Runs on the activity's scope; if activity is null, nothing is fetched and progress stays
        // visible.
        activity?.lifecycleScope?.launch {
            val response = Dorderio.userRepository.fetchUserDetails()
            setProgressVisibility(View.GONE)
            // Any non-Success response, or a Success with null data, falls to the error branch.
            val details = (response as? UserDetailsResponse.Success)?.data

            when {
                details != null -> {
                    showUserDetails(details)

                    contentView?.visibility = View.VISIBLE
                }
                else -> {
                    showError()
                    errorView?.visibility = View.VISIBLE
                }
            }
        }
    }
}
