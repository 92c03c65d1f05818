// Stand-in for Ktorfit's internal API marker (de.jensklingenberg.ktorfit:ktorfit-lib, not served here).
package de.jensklingenberg.ktorfit.internal

@RequiresOptIn(message = "This API is internal to Ktorfit and generated service code", level = RequiresOptIn.Level.ERROR)
@Retention(AnnotationRetention.BINARY)
annotation class InternalKtorfitApi
