package dispatch

import app.dispatch.CoroutineDispatchers

/** The dispatchers under the name part of the code uses for [CoroutineDispatchers]. */
typealias DispatcherProvider = CoroutineDispatchers
