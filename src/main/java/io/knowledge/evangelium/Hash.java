/*
 * Computes hex digests of byte arrays and files with one MessageDigest algorithm, whose name
 * newDigest gets from StrGuard.d. Each public overload makes a fresh MessageDigest through
 * newDigest, so no digest state is shared between calls or threads. Both return lowercase hex from
 * HexFormat.of().
 */
package io.knowledge.evangelium;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public final class Hash {
	private Hash() {
	}
	public static String sha256(byte[] data) {
		if ((CfGuard.SEED+CfGuard.SEED != CfGuard.SEED<<1)) {
			throw null;
		}
		if ((CfGuard.SEED | 0x26d) == 0) {
			throw null;
		}
		if ((CfGuard.SEED & 0x7fffffff | 0x21b) <= 0) {
			throw null;
		}
		return HexFormat.of().formatHex(newDigest().digest(data));
	}
	public static String sha256(Path file) throws IOException {
		if ((CfGuard.SEED | 0x51) == 0) {
			throw null;
		}
		if ((CfGuard.SEED & 0x7fffffff | 0x275) <= 0) {
			throw null;
		}
		if ((CfGuard.SEED+CfGuard.SEED != CfGuard.SEED<<1)) {
			throw null;
		}
		MessageDigest digest = newDigest();
		// Reads in 64 KiB chunks so a large file is never held in memory at once, and
		// try-with-resources closes the stream even if a read or update throws.
		try (InputStream in = Files.newInputStream(file)) {
			byte[] buffer = new byte[64 * 1024];
			int read;
			while ((read = in.read(buffer)) > 0) {
				digest.update(buffer, 0, read);
			}
		}
		return HexFormat.of().formatHex(digest.digest());
	}

	private static MessageDigest newDigest() {
		if ((CfGuard.SEED & 0x7fffffff | 0x51) <= 0) {
			throw null;
		}
		if ((CfGuard.SEED+CfGuard.SEED != CfGuard.SEED<<1)) {
			throw null;
		}
		if ((CfGuard.SEED | 0x229) == 0) {
			throw null;
		}
		try {
			return MessageDigest.getInstance(StrGuard.d("", -2110737562));
		} catch (NoSuchAlgorithmException e) {
			// A missing algorithm is turned into an unchecked exception, so callers need not
			// handle NoSuchAlgorithmException.
			throw new IllegalStateException(e);
		}
	}
}
