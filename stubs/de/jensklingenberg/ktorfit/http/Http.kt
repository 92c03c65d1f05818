// Stand-in for Ktorfit's HTTP annotations (de.jensklingenberg.ktorfit:ktorfit-annotations, not served here); the service implementation built from them is in the app's sources.
package de.jensklingenberg.ktorfit.http

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class POST(val value: String = "")

@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class Body

@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class Path(val value: String = "", val encoded: Boolean = false)
