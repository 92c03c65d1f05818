/*
 * Keeps the viewer screen's state and the view model that changes it. ViewerViewModel builds its
 * first State from navigation arguments in SavedStateHandle and exposes it as a read-only
 * StateFlow. Callers send ViewerEvent values to onEvent, and each event replaces State with a copy
 * that has only the affected fields changed. The pageNumber property and the PageSelected page
 * constructor convert between page indexes and page numbers through the Project.
 */
package viewer2

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.dorderio.app.model.Project
import com.dorderio.app.model.SecurityAction
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlin.math.max
import kotlin.math.min

interface ViewerScreen {

    /**
     * Immutable apart from windowInsetTop, so the view model changes state through copy(); the
     * derived properties below are recomputed from project on every read.
     */
    data class State(
        val project: Project = Project(),
        val currentPageIndex: Int = 0,
        val selectPageMode: Boolean = false,
        val showThumbnailsGrid: Boolean = false,
        val fullscreen: Boolean = false,
        val specialMode: Boolean = false,
        val printFlow: Boolean = false,
        val skipEditingOptions: Boolean = false,
        val securityAction: SecurityAction? = null,

        // Insets
        var windowInsetTop: Int = 0
    ) {
        val pageNumber: Int get() = project.pageInContext(currentPageIndex)
        val pageCount: Int get() = project.pageCount()
        val isPrintFlowEnabled: Boolean get() = printFlow
    }

    val viewModel: ViewerViewModel

    class ViewerViewModel(savedStateHandle: SavedStateHandle) : ViewModel() {
        /**
         * A Boolean argument counts as true only when it is present and true, so a missing key
         * leaves the flag false; a non-negative security index picks the SecurityAction by its
         * ordinal.
         */
        private val _state =
            MutableStateFlow(
                State(
                    fullscreen = savedStateHandle.get<Boolean>("argFullscreen") == true,
                    printFlow = savedStateHandle.get<Boolean>("argPrintOrder") == true,
                    skipEditingOptions = savedStateHandle.get<Boolean>("argSkipEditingOptions") == true,
                    // A missing or negative index means no security action
                    securityAction = (savedStateHandle.get<Int>("argPdfSecurityAction") ?: -1).let { if (it < 0) null else SecurityAction.values()[it] }
                ))
        /**
         * The read-only view handed to observers, so the state changes only through onEvent.
         */
        val state = _state.asStateFlow()

        fun onEvent(event: ViewerEvent) {
            when (event) {
                is ViewerEvent.ProjectLoaded -> {
                    // If the project is a different instance, the outgoing one is flagged before
                    // the swap; the incoming one is unflagged after it. If the same instance
                    // arrives again, only the clearing step runs.
                    if (event.project !== _state.value.project) {
                        _state.value.project.excludeFromEquality = true
                    }

                    _state.update { it.copy(
                        project = event.project,
                    ) }

                    event.project.excludeFromEquality = false
                }

                is ViewerEvent.PageSelected -> {
                    if (event.pageIndex != _state.value.currentPageIndex) {
                        // The index is clamped to the page range: with 5 pages, 7 becomes 4 and -2
                        // becomes 0, and with no pages it is 0. The check above compares the
                        // unclamped request.
                        val newPageIndex = min(max(0, event.pageIndex), max(0, _state.value.project.pages.size - 1))
                        _state.update {
                            it.copy(
                                currentPageIndex = newPageIndex,
                            )
                        }
                    }
                }

                is ViewerEvent.ChangeSelectPageMode -> {
                    _state.update { it.copy(selectPageMode = event.enable) }
                }

                is ViewerEvent.ChangeThumbnailsGridMode -> {
                    _state.update { it.copy(showThumbnailsGrid = event.enable) }
                }

                is ViewerEvent.ChangeFullscreenMode -> {
                    // Entering fullscreen always hides the thumbnails grid, and leaving it keeps
                    // the grid's current setting.
                    _state.update {
                        it.copy(
                            fullscreen = event.enable,
                            showThumbnailsGrid = if (!event.enable) it.showThumbnailsGrid else false
                        )
                    }
                }

                is ViewerEvent.ChangeSpecialMode -> _state.update { it.copy(specialMode = event.enable) }
                // Only sets the flag; no event here clears it.
                ViewerEvent.SkipEditingOptions -> _state.update { it.copy(skipEditingOptions = true) }
            }
        }
    }

    sealed interface ViewerEvent {
        data class ProjectLoaded(val project: Project, val printFlow: Boolean? = null): ViewerEvent
        data class ChangeSelectPageMode(val enable: Boolean): ViewerEvent
        data class PageSelected(val pageIndex: Int): ViewerEvent {
            /**
             * Turns a page number into an index with indexInContext, the reverse of
             * State.pageNumber.
             */
            constructor(page: Int, project: Project) : this(project.indexInContext(page))
        }
        data class ChangeThumbnailsGridMode(val enable: Boolean): ViewerEvent
        data class ChangeFullscreenMode(val enable: Boolean): ViewerEvent
        data class ChangeSpecialMode(val enable: Boolean): ViewerEvent
        object SkipEditingOptions: ViewerEvent
    }
}
