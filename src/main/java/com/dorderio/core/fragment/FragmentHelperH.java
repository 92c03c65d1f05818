/*
 * Empty final class with no members; it holds no state and cannot be subclassed.
 */
package com.dorderio.core.fragment;

public final class FragmentHelperH {
}
