/*
 * Rebinds by calling play without the third argument that resumeAutoPlayback passes.
 */
package com.dorderio.app.fragments

suspend fun <T> AnimatedPreview.ViewHolder<T>.rebindItem(position: Int, item: T) {
    play(position, item)
}
