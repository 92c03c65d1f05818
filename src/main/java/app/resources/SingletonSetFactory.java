/*
 * Builds a one-element set holding a ResourceItem for the given path, with empty qualifiers and
 * both long arguments set to -1.
 */
package app.resources;

import java.util.Set;

public final class SingletonSetFactory {
	public static Set singleton(String path) {
		return kotlin.collections.SetsKt.setOf(new org.jetbrains.compose.resources.ResourceItem(kotlin.collections.SetsKt.emptySet(), path, -1L, -1L));
	}
}
