package app.resources;

import java.util.Set;

public final class SingletonSetFactory {
	/**
	 * Returns a raw, untyped Set; callers must cast its elements themselves.
	 */
	public static Set singleton(String path) {
		return kotlin.collections.u1_2.f(new org.jetbrains.compose.resources.j_2(path));
	}
}
