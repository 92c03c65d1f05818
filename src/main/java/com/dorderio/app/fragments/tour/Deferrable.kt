/*
 * By default, whenReady runs the action immediately; implementers may override it.
 */
package com.dorderio.app.fragments.tour

interface Deferrable {
    fun whenReady(andDo: () -> Unit) = andDo()
}
