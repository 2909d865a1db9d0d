package io.knowledge.evangelium;

public final class CfGuard {
	/** Opaque, non-constant input the guards test against. */
	public static int SEED = (int) System.nanoTime();
}
