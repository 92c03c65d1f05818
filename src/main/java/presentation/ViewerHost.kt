package presentation

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.dorderio.app.activity.main.ViewerActivity
import com.dorderio.app.model.Project
import com.dorderio.app.network.ConvertToPdfService
import com.dorderio.core.fragment.ScreenFragment
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlin.math.max
import kotlin.math.min

/**
 * A screen that shows the pages of a project one at a time: its view state lives in [viewModel]
 * and changes only through [Action]s; the PDF members describe the PDF shown in it, if any.
 */
interface ViewerHost {

    data class State(
        val project: Project = Project(),
        /** Index of the page shown. */
        val page: Int = 0,
        val overviewShown: Boolean = false,
        val pageInputFocused: Boolean = false,
        val fullscreen: Boolean = false,
        val selectionMode: Boolean = false,
        var topInset: Int = 0
    ) {
        /** The number shown for [page]. */
        val pageNumber: Int get() = project.pageInContext(page)

        /** The edit button would cover the keyboard while a page number is typed. */
        val editButtonHidden: Boolean get() = pageInputFocused
    }

    sealed class Action {
        class SetProject(val project: Project) : Action()

        class SelectPage(val page: Int) : Action() {
            /** Selects the page numbered [pageNumber] in [project]. */
            constructor(pageNumber: Int, project: Project) : this(pageNumber - project.pageInContext(0))
        }

        class SetOverviewShown(val shown: Boolean) : Action()

        class SetPageInputFocused(val focused: Boolean) : Action()

        class SetFullscreen(val fullscreen: Boolean) : Action()
    }

    val viewModel: ViewerViewModel

    /** The PDF has to be loaded again when the screen shows next. */
    var pendingPdfReload: Boolean

    var editingEnabled: Boolean

    var toolbarLocked: Boolean

    var pdfFormat: ConvertToPdfService.Format?

    val activity: ViewerActivity?

    var pageIndex: Int?

    var pdfFragment: ScreenFragment?

    class ViewerViewModel(savedStateHandle: SavedStateHandle) : ViewModel() {
        private val _state = MutableStateFlow(
            State(fullscreen = savedStateHandle.get<Boolean>("argFullscreen") == true)
        )
        val state: StateFlow<State> = _state.asStateFlow()

        fun dispatch(action: Action) {
            when (action) {
                is Action.SetProject -> _state.update { it.copy(project = action.project) }
                // The index is clamped into the page range: with 5 pages, -2 becomes 0 and 9
                // becomes 4.
                is Action.SelectPage -> _state.update {
                    it.copy(page = min(max(0, action.page), max(0, it.project.pages.size - 1)))
                }
                is Action.SetOverviewShown -> _state.update { it.copy(overviewShown = action.shown) }
                is Action.SetPageInputFocused -> _state.update { it.copy(pageInputFocused = action.focused) }
                // Going fullscreen closes the overview.
                is Action.SetFullscreen -> _state.update {
                    it.copy(fullscreen = action.fullscreen, overviewShown = if (action.fullscreen) false else it.overviewShown)
                }
            }
        }
    }
}
