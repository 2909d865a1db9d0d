/*
 * Checks that SelfIntegrity.verdict gives null when the name or hash is null or empty, or the map
 * is null.
 */
package io.knowledge.evangelium;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.Test;

class SelfIntegrityTest {

	@Test
	void verdictIsNullWhenAnInputIsMissing() {
		final var hashes = Map.of("a.txt", "00ff");
		// The last case passes a well-formed name and hash, but b.txt has no entry in the map,
		// which also yields null.
		assertAll(
				() -> assertNull(SelfIntegrity.verdict(null, "00ff", hashes)),
				() -> assertNull(SelfIntegrity.verdict("", "00ff", hashes)),
				() -> assertNull(SelfIntegrity.verdict("a.txt", null, hashes)),
				() -> assertNull(SelfIntegrity.verdict("a.txt", "", hashes)),
				() -> assertNull(SelfIntegrity.verdict("a.txt", "00ff", null)),
				() -> assertNull(SelfIntegrity.verdict("b.txt", "00ff", hashes)));
	}
}
