package com.dorderio.app.utilities

import com.dorderio.core.base.Pager
import presentation.ViewerHost

/** A page was chosen in the page overview: the overview closes, so the chosen page shows full size. */
fun Pager.onPageChosen() {
    (this as? ViewerHost)?.viewModel?.dispatch(ViewerHost.Action.SetOverviewShown(false))
}
