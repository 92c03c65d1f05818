/*
 * Gesture listener that reports each double tap as handled and leaves all other gestures to the
 * default listener behaviour.
 */
package com.dorderio.app.fragments.editor

import android.view.GestureDetector
import android.view.MotionEvent

class DoubleTapConsumer : GestureDetector.SimpleOnGestureListener() {
    /**
     * Returning true tells the detector the double tap was consumed.
     */
    override fun onDoubleTap(e: MotionEvent) = true
}
