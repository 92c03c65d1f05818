// Stand-in for Compottie's blur radius scale (io.github.alexzhirkevich:compottie, not served here): the factor that turns a blur radius into the sigma Android's shadow and blur filters take.
package io.github.alexzhirkevich.compottie.internal.platform

import kotlin.math.sqrt

/** A Gaussian whose sigma is radius / sqrt(3) covers the radius the way Skia's blur mask does. */
val BlurSigmaScale: Float = (1.0 / sqrt(3.0)).toFloat()
