/*
 * Stores every argument of one LottieAnimation call in final fields so the call can be run again
 * later as a two-argument function. The constructor only copies its parameters into fields. invoke
 * passes all fourteen values, in declaration order, to LottieAnimationKt.LottieAnimation, followed
 * by the Composer and changed value it receives.
 */
package io.github.alexzhirkevich.compottie;

import androidx.compose.runtime.Composer;
import androidx.compose.ui.Alignment;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.layout.ContentScale;

import kotlin.jvm.functions.Function2;

public final class LottieAnimationLambda implements Function2 {
	public final LottieComposition composition;
	public final Modifier modifier;
	public final boolean restartOnPlay;
	public final boolean isPlaying;
	public final RenderMode renderMode;
	public final float speed;
	public final int iterations;
	public final boolean reverseOnRepeat;
	public final Alignment alignment;
	public final ContentScale contentScale;
	public final boolean clipToBounds;
	public final int contentFlags;
	public final int clipMode;
	public final int iterationStart;
	/**
	 * The parameter order matches the field order and the argument order used in invoke, so
	 * reordering any of them shifts values into the wrong slots.
	 */
	public LottieAnimationLambda(LottieComposition composition, Modifier modifier, boolean restartOnPlay, boolean isPlaying, RenderMode renderMode, float speed, int iterations, boolean reverseOnRepeat, Alignment alignment, ContentScale contentScale, boolean clipToBounds, int contentFlags, int clipMode, int iterationStart) {
		super();this.composition = composition;
		this.modifier = modifier;
		this.restartOnPlay = restartOnPlay;
		this.isPlaying = isPlaying;
		this.renderMode = renderMode;
		this.speed = speed;
		this.iterations = iterations;
		this.reverseOnRepeat = reverseOnRepeat;
		this.alignment = alignment;
		this.contentScale = contentScale;
		this.clipToBounds = clipToBounds;
		this.contentFlags = contentFlags;
		this.clipMode = clipMode;
		this.iterationStart = iterationStart;
	}

	@Override
	public final Object invoke(Object composer, Object changed) {
		return LottieAnimationKt.LottieAnimation(composition, modifier, restartOnPlay, isPlaying, renderMode, speed, iterations, reverseOnRepeat, alignment, contentScale, clipToBounds, contentFlags, clipMode, iterationStart, (Composer) composer, (Integer) changed);
	}
}
