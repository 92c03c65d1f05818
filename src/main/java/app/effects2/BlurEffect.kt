/*
 * Describes a serializable effect tagged "29" whose fields are read from "ef", "nm", "ix" and
 * "en", with the enabled flag decoded by FlagSerializer.
 */
package app.effects2

import app.serialization.FlagSerializer
import io.github.alexzhirkevich.compottie.internal.animation.u_2
import io.github.alexzhirkevich.compottie.internal.animation.x1_2
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("29")
internal class BlurEffect(
    @SerialName("ef")
    override val values: List<EffectValue<x1_2<Any>>>,
    @SerialName("nm")
    override val name: String? = null,
    @SerialName("ix")
    override val index: Int? = null,
    @SerialName("en")
    @Serializable(with = FlagSerializer::class)
    override val enabled: Boolean = true,
) : AnimatedEffect() {

    /**
     * Builds the new effect from a copy of each entry in values.
     */
    override fun copy(): AnimatedEffect = BlurEffect(
        values = values.map { it.copy() }
    )

    /**
     * Null when values is empty (getOrNull avoids an index error) or when the first entry is not
     * EffectValue.Animated.
     */
    val animatedValue: u_2?
        get() = values.getOrNull(0).let { it as? EffectValue.Animated }?.value
}
