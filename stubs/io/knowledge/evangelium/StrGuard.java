/*
 * Stand-in for the string guard's runtime, which the shipped code calls but which is not part of
 * this source. It decodes nothing: every hidden string stays hidden, and d hands back its argument.
 */
package io.knowledge.evangelium;

public final class StrGuard {

	private StrGuard() {
	}

	public static String d(final String s, final int key) {
		return s;
	}
}
