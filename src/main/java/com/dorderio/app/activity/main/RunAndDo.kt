/*
 * Runs the given block once, inline, and returns nothing.
 */
package com.dorderio.app.activity.main

private inline fun runAndDo(andDo: () -> Unit) {
    andDo()
}
