package platform

import androidx.compose.runtime.Composable
import app.platform.isFluer

/** Whether this build is the alternative variant of the app (the one [isFluer] names), which shows its own AI options. */
@Composable
fun isAlternativeApp(): Boolean = isFluer()

/** Whether a generated logo always carries the company name: the alternative variant offers no switch for it. */
@Composable
fun alwaysIncludeCompanyName(): Boolean = isAlternativeApp()
