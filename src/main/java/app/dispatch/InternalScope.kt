package app.dispatch

import javax.inject.Qualifier

/** Qualifies the coroutine scope a repository keeps for its own background work. */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class InternalScope
