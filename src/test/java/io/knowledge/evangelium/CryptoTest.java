/*
 * Tests the chunk-size arithmetic of Crypto.sealedSize against fixed lengths, and checks that open
 * and openRequest reject malformed input with GeneralSecurityException.
 */
package io.knowledge.evangelium;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrowsExactly;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import org.junit.jupiter.api.Test;

class CryptoTest {

	@Test
	void sealedSizeCountsEveryChunkAndTheTerminator() {
		// The expected values fit 1 MiB chunks that each add 20 bytes, plus a 20-byte terminator:
		// 3,000,000 bytes need three chunks, so 3,000,000 + 4 × 20 = 3,000,080.
		assertAll(
				() -> assertEquals(20, Crypto.sealedSize(0)),
				() -> assertEquals(45, Crypto.sealedSize(5)),
				() -> assertEquals(1048616, Crypto.sealedSize(1048576)),
				() -> assertEquals(3000080, Crypto.sealedSize(3_000_000)));
	}

	@Test
	void malformedInputIsRefusedBeforeAnyKeyIsUsed() {
		// The buffer is exactly as long as its 201 prefix claims, plus 12 and 16 bytes, so the
		// refusal cannot come from a truncated buffer.
		final var overlongKey = ByteBuffer.allocate(2 + 201 + 12 + 16).putShort((short) 201).array();
		// The keys are null, so an exact GeneralSecurityException shows that the input is checked
		// first.
		assertAll(
				() -> assertThrowsExactly(GeneralSecurityException.class, () -> Crypto.open(null, new byte[27])),
				() -> assertThrowsExactly(GeneralSecurityException.class, () -> Crypto.openRequest(null, new byte[1])),
				() -> assertThrowsExactly(GeneralSecurityException.class, () -> Crypto.openRequest(null, overlongKey)));
	}
}
