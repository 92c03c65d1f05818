/*
 * Runs the setup step where the user picks output formats. It builds a weighted list of suggested
 * formats from a bundled JSON asset, chosen by the cached user details, merges it with the
 * repository's formats and splits the result into pages that each get their slice as JSON. When
 * the repository is empty it fetches first and offers a refresh button on failure. Done starts a
 * two-round event-bus exchange with the pages, counting enabled formats and then committing them,
 * with the shared counters guarded by a mutex, before moving on to the app theme dialog.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.view.View
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Cache
import com.dorderio.app.model.FormatSection
import com.dorderio.app.model.UserType
import com.dorderio.app.model.WeightedId
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.isSetupBlocked
import com.dorderio.app.utilities.isTestMode
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.reportError
import com.dorderio.app.utilities.runSuspend
import com.dorderio.businesscards.R
import com.dorderio.core.base.ScreenDescriptor
import com.dorderio.core.base.getString
import com.dorderio.core.base.gson
import com.dorderio.core.base.putBoolean
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.background
import com.dorderio.core.util.ensureArguments
import com.dorderio.core.util.io
import com.dorderio.core.util.key
import com.dorderio.core.util.logError
import com.dorderio.core.util.parseFormatList
import com.dorderio.core.util.readText
import com.dorderio.core.util.toEnumName
import com.dorderio.core.util.ui
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.coroutines.cancellation.CancellationException

class SetupFormats : TourDialogBase() {

    val repository = Dorderio.formatsRepository
    val scope = Dorderio.appScope
    /**
     * Serializes changes to pendingCount and enabledCount, which event handlers running on the
     * background dispatcher update concurrently.
     */
    private val mutex = Mutex()

    /**
     * True from the Done request until the exchange ends; events arriving while it is false are
     * ignored.
     */
    private var requested = false
    /**
     * Replies still awaited in the current round; it starts at count, so one reply per page is
     * expected.
     */
    private var pendingCount = 0
    private var enabledCount = 0

    val isPaged: Boolean
        get() = true

    override val selectedIndex = 2

    override val screen = DialogScreen.SETUP_FORMATS

    /**
     * Suggested formats loaded in onActivityCreated, later merged with repository formats by id or
     * alternative id.
     */
    private val formats = ArrayList<WeightedId>()

    private val formatPages = ArrayList<MutableList<WeightedId>>()

    override val layoutResId: Int
        get() = R.layout.dialog_setup_formats

    private val doneButton: View by FragmentLazyView(this, R.id.bDone)

    private val previousButton: View by FragmentLazyView(this, R.id.bPrevious)

    private val nextButton: View by FragmentLazyView(this, R.id.bNext)

    private val backButton: View by FragmentLazyView(this, R.id.bBack)

    /**
     * Declared nullable and used only through safe calls.
     */
    private val refreshButton: View? by FragmentLazyView(this, R.id.bRefresh, true)

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        refreshButton?.setOnClickListener(::onRefreshClick)
        previousButton.setOnClickListener(::onPreviousClick)
        nextButton.setOnClickListener(::onNextClick)
        backButton.setOnClickListener(::onBackClick)
        doneButton.setOnClickListener(::onDoneClick)
    }

    override fun rebuildPages() {
        if (repository.getFormats().isEmpty()) {
            refreshFromNetwork()
        } else {
            setMainProgressVisibility(View.GONE)
            refreshButton?.visibility = View.GONE

            // Keeps only entries whose id or an alternative id is still among the repository's
            // ids, then appends each repository format that no entry matches yet, so nothing is
            // listed twice.
            val currentIds = repository.getFormats().asSequence().mapNotNull { it.stringId }.toList()
            formats.removeAll { isFormatUnselected(currentIds, it) }
            repository.getFormats().asSequence().filter { isFormatAvailable(it) }.mapNotNullTo(formats) {
                it.stringId?.let { id -> WeightedId(id) }
            }
            formatPages.clear()

            // Page sizes come from dividing by Int.MAX_VALUE: for 5 formats, remainder is 5 and
            // fullChunks is 0, so chunkCount is 1 and all 5 go on one page; for 0 formats
            // chunkCount is 0 and no page is added.
            var remainder = formats.size % Int.MAX_VALUE
            val fullChunks = formats.size / Int.MAX_VALUE
            val chunkCount = if (remainder > fullChunks) fullChunks + 1 else fullChunks

            val chunks = ArrayList<Int>()

            repeat(chunkCount) {
                chunks += Int.MAX_VALUE
            }

            // A remainder that gets no page of its own is spread over the last pages
            if (chunkCount == fullChunks) {
                var i = chunkCount - 1
                while (remainder > 0 && i >= 0) {
                    ++chunks[i]
                    --remainder
                    --i
                }
            }

            for (f in formats) {
                // Starts a new page when none exists or the last one has reached its size from
                // chunks.
                if (formatPages.isEmpty() || formatPages.last().size >= chunks[formatPages.size - 1])
                    formatPages.add(ArrayList())

                formatPages.last() += f
            }

            repeat(formatPages.size) {
                addPage(Screen.FORMAT_SETUP_PAGE)
            }
        }
    }

    private fun loadFormats(json: JSONObject, token: TypeToken<List<WeightedId>>) {
        // Missing details or keys throw here; onActivityCreated catches this and reports it.
        val details = Cache.getDetails()!!

        // The first general-use value, turned into an enum name, picks which lists of the asset
        // apply.
        when (UserType.valueOf(details["dorderio_general_use"]!!.first().toEnumName())) {
            UserType.PERSONAL -> {
                // Only specific-use keys present in the JSON are read, so unknown uses are
                // skipped.
                details["dorderio_specific_use"]!!.filter(json::has)
                    .flatMap {
                        parseFormatList(json.getString(it), token).orEmpty()
                    }
                    .forEach {
                        // A format listed under several uses keeps its highest weight
                        formats.firstOrNull { f -> f.id == it.id }?.let { f ->
                            if (it.weight > f.weight)
                                f.weight = it.weight
                        } ?: formats.add(it)
                    }
            }
            // Client and all other user types read the same list, keyed by the first company
            // status value.
            UserType.CLIENTS ->
                formats += parseFormatList(
                    json.getString(details["company_status"]!!.first()),
                    token,
                ).orEmpty()
            else ->
                formats += parseFormatList(
                    json.getString(details["company_status"]!!.first()),
                    token,
                ).orEmpty()
        }
    }

    /**
     * Test-mode fallback that loads the list stored under the "pdf" key.
     */
    private fun loadPdfFormats(json: JSONObject, token: TypeToken<List<WeightedId>>) {
        formats += parseFormatList(
            json.getString("pdf"),
            token,
        ).orEmpty()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // Cleared so that recreating the fragment does not stack a second copy of the suggestions.
        formats.clear()

        val json = JSONObject(requireActivity().assets.open("format_configuration.json").readText())
        val token = object : TypeToken<List<WeightedId>>() {}

        val error: Throwable? = try {
            loadFormats(json, token)
            null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            if (isTestMode) {
                try {
                    loadPdfFormats(json, token)
                    null
                } catch (pdfError: CancellationException) {
                    throw pdfError
                } catch (pdfError: Throwable) {
                    pdfError
                }
            } else {
                // Outside test mode the failure is wrapped with the stored details string as its
                // message.
                IllegalStateException(prefs.getString("prefsKeyDetails"), e)
            }
        }

        error?.let {
            logError(it)
            activity?.reportError(it)
        }

        // The base setup runs before any redirect, so on error the user-type dialog opens after
        // this dialog is in place.
        super.onActivityCreated(savedInstanceState)

        if (error != null)
            showDialog(DialogScreen.SETUP_USER_TYPE)
    }

    override fun onDismiss() {
        // Uses the app scope so the flag is still written after this fragment is gone; it is set
        // only if formats exist.
        scope.launch(io) {
            if (repository.getFormats().isNotEmpty())
                prefs.putBoolean("prefsKeyHasSetUpFormats", true)
        }

        super.onDismiss()
    }

    fun onEventMainThread(event: BusEvent) {
        lifecycleScope.launch(background) {
            // Round one: each page replies with its number of enabled formats, summed here.
            if (event.command == "cmdProvideEnabledFormatsCount" && requested) {
                mutex.withLock {
                    --pendingCount
                    enabledCount += event.count

                    if (pendingCount == 0) {
                        // With at least one enabled format, pendingCount is reset for round two
                        // and the pages are asked to commit; with none, the exchange ends and
                        // setup skips to the app theme.
                        if (enabledCount > 0) {
                            pendingCount = count
                            withContext(ui) {
                                BusEvent("cmdCommitFormatConfiguration").postDelayed()
                            }
                        } else {
                            withContext(ui) {
                                setMainProgressVisibility(View.GONE)
                                requested = false
                                showDialog(DialogScreen.SETUP_APP_THEME)
                            }
                        }
                    }
                }
            } else if (event.command == "cmdCommittedFormatConfiguration" && requested) {
                mutex.withLock {
                    --pendingCount

                    if (pendingCount == 0) {
                        // Maps each format id to whether its section is enabled; with duplicate
                        // ids the last value wins.
                        val formatsSelected = mapOf(*repository.getFormats().asSequence().map {
                            it.stringId to it.isSectionEnabled.toString()
                        }.toList().toTypedArray())
                        withContext(ui) {
                            BusEvent("cmdNotifyFormatsChanged").postDelayed()
                            Analytics.logEvent("setup_formats", formatsSelected)

                            showDialog(DialogScreen.SETUP_APP_THEME)
                        }
                    }
                }
            }
        }
    }

    override fun onPageSelected(position: Int) {
        super.onPageSelected(position)
        // Previous shows except on the first page and Next except on the last.
        previousButton?.isVisible = position > 0
        nextButton?.isVisible = position < count - 1
    }

    override fun onPageFragmentBound(position: Int, page: ScreenDescriptor, pageFragment: ScreenFragment) {
        // Hands the page its slice of formatPages as a JSON list under "item".
        pageFragment.ensureArguments().putString(
            "item",
            gson.toJson(formatPages[position], object : TypeToken<List<WeightedId>>() {}.type)
        )
    }

    private fun onRefreshClick(ignored: View) {
        runSuspend { refreshFromNetwork() }
    }

    private fun refreshFromNetwork() {
        setMainProgressVisibility(View.VISIBLE)
        refreshButton?.visibility = View.GONE

        lifecycleScope.launch {
            // When setup is blocked no fetch happens and the refresh button stays available.
            if (isSetupBlocked(activity)) {
                refreshButton?.visibility = View.VISIBLE
                setMainProgressVisibility(View.GONE)
            } else {
                val success = repository.fetchFormats().isSuccess

                setMainProgressVisibility(View.GONE)

                if (success)
                    // On success the pages are refreshed from the now filled repository; on
                    // failure the refresh button returns.
                    notifyDataSetChanged()
                else
                    refreshButton?.visibility = View.VISIBLE
            }
        }
    }

    private fun onPreviousClick(ignored: View) {
        previous()
    }

    private fun onNextClick(ignored: View) {
        next()
    }

    private fun onBackClick(v: View) {
        // Back goes to the step matching the user type; missing details are reported and lead back
        // to the user-type dialog.
        val generalUse = Cache.getDetails()?.get("dorderio_general_use")
        val nextDialog = if (generalUse == null) {
            activity?.reportError(IllegalStateException(prefs.getString("prefsKeyDetails")))

            DialogScreen.SETUP_USER_TYPE
        } else if (generalUse.first() == UserType.PERSONAL.key) {
            DialogScreen.SETUP_PROJECTS
        } else {
            DialogScreen.SETUP_BUSINESS
        }

        showDialog(nextDialog)
    }

    private fun onDoneClick(v: View) {
        requestEnabledCount()
    }

    fun requestEnabledCount() {
        // Repeated Done taps while a request is running are ignored.
        if (!requested) {
            requested = true
            pendingCount = count
            enabledCount = 0
            setMainProgressVisibility(View.VISIBLE)
            BusEvent("cmdRequestEnabledFormatsCount").postDelayed()
        }
    }

    /**
     * True when no suggested entry matches the format's id directly or through its alternative
     * ids.
     */
    private fun isFormatAvailable(format: FormatSection): Boolean =
        formats.none { format.stringId == it.id || it.altIds?.contains(format.stringId) == true }

    companion object {
        /**
         * True when neither the entry's id nor any alternative id appears in the selection; a null
         * altIds counts as no match.
         */
        private fun isFormatUnselected(selection: List<String>, f: WeightedId) =
            f.id !in selection && f.altIds.let { it == null || it.intersect(selection).isEmpty() }
    }
}
