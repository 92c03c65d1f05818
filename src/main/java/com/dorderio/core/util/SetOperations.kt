package com.dorderio.core.util

/** The elements of either collection, each once. */
fun <T> Iterable<T>.unionOf(other: Iterable<T>): Set<T> = toSet() union other

/** The elements in exactly one of the two collections. */
fun <T> Iterable<T>.symmetricDifference(other: Iterable<T>): Set<T> {
    val mine = toSet()
    val theirs = other.toSet()
    return (mine - theirs) union (theirs - mine)
}
