// Stand-in for Ktorfit's ClassProvider (de.jensklingenberg.ktorfit:ktorfit-lib, not served here): makes a service implementation for a Ktorfit instance.
package de.jensklingenberg.ktorfit.internal

import de.jensklingenberg.ktorfit.Ktorfit

interface ClassProvider<T> {
    fun create(_ktorfit: Ktorfit): T
}
