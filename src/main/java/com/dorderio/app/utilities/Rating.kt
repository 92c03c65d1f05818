package com.dorderio.app.utilities

/**
 * Hooks run once the user has answered the in-app rating prompts; the prompt itself marks
 * itself as done before calling them.
 */

/** The rate-app dialog got an answer (stars or like / dislike). */
fun onRatingSubmitted() = Analytics.logSimpleEvent("Rating submitted")

/** The experience survey got a high score and the user is sent on to the store rating. */
fun onPositiveRating() = Analytics.logSimpleEvent("Positive rating")
