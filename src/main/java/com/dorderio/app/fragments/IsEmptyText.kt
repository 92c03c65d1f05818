/*
 * A predicate that delegates to String::isEmpty, usable wherever a (String) -> Boolean is
 * expected.
 */
package com.dorderio.app.fragments

object IsEmptyText : (String) -> Boolean by (String::isEmpty)
