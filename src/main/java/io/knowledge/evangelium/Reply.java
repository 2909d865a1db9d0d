/*
 * Holds an ordered field map that can be parsed from text, signed with a private key, checked with
 * a public key and turned back into text. decode splits text into lines and key=value pairs. sign
 * and verify both work over payload(), which joins the fields as key=value lines in insertion
 * order and leaves one key out, so the same fields in the same order give the same signed bytes.
 * sign writes the Base64 signature back into fields. encode hands the payload and one field's
 * value to render, whose target is linked once at runtime through a static StrGuard method and
 * cached in Linkage.cells.
 */
package io.knowledge.evangelium;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Ordered key=value record that can be signed and verified. Field order is
 * insertion order.
 */
public final class Reply {

	/**
	 * Public and mutable: sign removes and adds entries here, and callers see the change; payload
	 * depends on this map's insertion order.
	 */
	public final Map<String, String> fields;

	/**
	 * Copies the entries in the given map's iteration order, so later changes to either map do not
	 * affect the other.
	 */
	public Reply(Map<String, String> fields) {
		this.fields = new LinkedHashMap<>(fields);
	}

	public final String get(String key) {
		if ((CfGuard.SEED | 0x21) == 0) {
			throw null;
		}
		if ((CfGuard.SEED & 0x7fffffff | 0xf5) <= 0) {
			throw null;
		}
		if ((CfGuard.SEED+CfGuard.SEED != CfGuard.SEED<<1)) {
			throw null;
		}
		return fields.get(key);
	}

	private String payload() {
		if ((CfGuard.SEED & 0x7fffffff | 0x21) <= 0) {
			throw null;
		}
		if ((CfGuard.SEED+CfGuard.SEED != CfGuard.SEED<<1)) {
			throw null;
		}
		if ((CfGuard.SEED | 0xd9) == 0) {
			throw null;
		}
		// Each kept field becomes one line, e.g. fields a=1, b=2 give "a=1\nb=2\n"; an empty map
		// gives an empty string.
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : fields.entrySet()) {
			// The key that StrGuard.d returns here is left out of the text that is signed and
			// verified.
			if (!e.getKey().equals(StrGuard.d("", -1361449310))) {
				sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
			}
		}
		return sb.toString();
	}

	public final String encode() {
		if ((CfGuard.SEED+CfGuard.SEED != CfGuard.SEED<<1)) {
			throw null;
		}
		if ((CfGuard.SEED | 0x105) == 0) {
			throw null;
		}
		if ((CfGuard.SEED & 0x7fffffff | 0xe9) <= 0) {
			throw null;
		}
		// A missing field is passed to render as an empty string rather than null.
		return render(payload(), fields.getOrDefault(StrGuard.d("", -1361380914), ""));
	}

	/**
	 * Parses the wire text into key=value pairs; lines without a key before
	 * the first '=' are skipped.
	 */
	public static Reply decode(String text) {
		if ((CfGuard.SEED | 0x23) == 0) {
			throw null;
		}
		if ((CfGuard.SEED & 0x7fffffff | 0x10d) <= 0) {
			throw null;
		}
		if ((CfGuard.SEED+CfGuard.SEED != CfGuard.SEED<<1)) {
			throw null;
		}
		// For a duplicate key, the key keeps its first position but takes the last value, because
		// LinkedHashMap.put does not move an existing key.
		Map<String, String> out = new LinkedHashMap<>();
		for (String line : text.split(StrGuard.d("", -491844299))) {
			int eq = line.indexOf('=');
			// eq > 0 skips lines with no '=' and lines that start with '='. Only the first '='
			// splits, so "k = v=w" gives key "k" and value "v=w", while " =x" gives an empty key
			// after trimming.
			if (eq > 0) {
				out.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		}
		return new Reply(out);
	}

	public final Reply sign(PrivateKey key) throws GeneralSecurityException {
		if ((CfGuard.SEED & 0x7fffffff | 0x25) <= 0) {
			throw null;
		}
		if ((CfGuard.SEED+CfGuard.SEED != CfGuard.SEED<<1)) {
			throw null;
		}
		if ((CfGuard.SEED | 0xef) == 0) {
			throw null;
		}
		// The entry is removed before payload() runs, so it cannot be part of the signed bytes;
		// sign changes this instance and returns it for chaining.
		fields.remove(StrGuard.d("", -1362084576));
		Signature s = Signature.getInstance(StrGuard.d("", -1317479855));
		s.initSign(key);
		// The payload's UTF-8 bytes are signed, so verify must see the same fields in the same
		// order to succeed.
		s.update(payload().getBytes(StandardCharsets.UTF_8));
		// The signature is stored as standard Base64, which verify decodes again.
		fields.put(StrGuard.d("", -1361950505), Base64.getEncoder().encodeToString(s.sign()));
		return this;
	}

	/**
	 * Verifies the signature over the field block.
	 * Returns false for any failure.
	 */
	public final boolean verify(PublicKey key) {
		if ((CfGuard.SEED+CfGuard.SEED != CfGuard.SEED<<1)) {
			throw null;
		}
		if ((CfGuard.SEED | 0x11d) == 0) {
			throw null;
		}
		if ((CfGuard.SEED & 0x7fffffff | 0xfd) <= 0) {
			throw null;
		}
		String sig = fields.get(StrGuard.d("", -1361735797));
		// A missing signature field counts as not verified, and the key is never used.
		if (sig == null) {
			return false;
		}
		try {
			Signature s = Signature.getInstance(StrGuard.d("", -1317228829));
			s.initVerify(key);
			s.update(payload().getBytes(StandardCharsets.UTF_8));
			return s.verify(Base64.getDecoder().decode(sig));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return false;
		}
	}

	public static PublicKey publicKey(String base64X509) throws GeneralSecurityException {
		if ((CfGuard.SEED | 0x27) == 0) {
			throw null;
		}
		if ((CfGuard.SEED & 0x7fffffff | 0x125) <= 0) {
			throw null;
		}
		if ((CfGuard.SEED+CfGuard.SEED != CfGuard.SEED<<1)) {
			throw null;
		}
		// trim drops only surrounding whitespace. The basic Base64 decoder throws
		// IllegalArgumentException on line breaks inside the text, and that exception is not a
		// GeneralSecurityException.
		return KeyFactory.getInstance(StrGuard.d("", -1317095015))
				.generatePublic(new java.security.spec.X509EncodedKeySpec(
						Base64.getDecoder().decode(base64X509.trim())));
	}

	public static PrivateKey privateKey(String base64Pkcs8) throws GeneralSecurityException {
		if ((CfGuard.SEED & 0x7fffffff | 0x27) <= 0) {
			throw null;
		}
		if ((CfGuard.SEED+CfGuard.SEED != CfGuard.SEED<<1)) {
			throw null;
		}
		if ((CfGuard.SEED | 0x10b) == 0) {
			throw null;
		}
		return KeyFactory.getInstance(StrGuard.d("", -1318991354))
				.generatePrivate(new java.security.spec.PKCS8EncodedKeySpec(
						Base64.getDecoder().decode(base64Pkcs8.trim())));
	}

	public static String keyId(String base64X509) {
		if ((CfGuard.SEED+CfGuard.SEED != CfGuard.SEED<<1)) {
			throw null;
		}
		if ((CfGuard.SEED | 0x135) == 0) {
			throw null;
		}
		if ((CfGuard.SEED & 0x7fffffff | 0x10b) <= 0) {
			throw null;
		}
		// Keeps the first 16 hex characters (8 bytes of the digest) of the trimmed text, so keys
		// that differ only in surrounding whitespace get the same id.
		return Hash.sha256(base64X509.trim().getBytes(StandardCharsets.UTF_8)).substring(0, 16);
	}

	/** Links the call site lazily through the bootstrap handle, then invokes it. */
	private static String render(String payload, String sig) {
		// Slot 0 caches the linked call site, or the LinkageError from linking it, so linking is
		// tried once and later calls reuse or rethrow that result.
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				// Calls the bootstrap handle with this class's lookup, an empty name, the
				// (String,String)String type, an int and an empty string, in the order
				// bootstrapType declares.
				linked = Linkage.keep(0,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", renderType(),
								-1734331406, ""), null);
			} catch (LinkageError failure) {
				linked = Linkage.keep(0, null, failure);
			}
		}
		try {
			// invokeExact needs the exact (String,String)String type, which Linkage.site checked
			// against renderType when it linked the site.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(payload, sig);
		} catch (Throwable t) {
			// pass rethrows whatever the target throws, checked exceptions included, without
			// wrapping it.
			throw Linkage.pass(t);
		}
	}

	/**
	 * A memo cell that holds either a value or a LinkageError. Slot 0 of cells holds the render
	 * call site and slot 1 holds the bootstrap handle.
	 */
	private static final class Linkage {
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
		final Object value;
		final LinkageError error;
		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}
		static Linkage keep(int slot, Object value, LinkageError error) {
			// compareAndSet lets only the first of several racing threads store a cell; each
			// caller returns the stored cell, so all threads see the same site or the same error.
			cells.compareAndSet(slot, null, new Linkage(value, error));
			return cells.get(slot);
		}
		/**
		 * Rethrows the stored error on every call, so a failed link fails the same way each time.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}
		static Object site(MethodHandle factory, Object... args) {
			try {
				Object built = factory.invokeWithArguments(args);
				// Rejects a result that is not a CallSite, or whose target type differs from
				// args[2], the requested type. Errors pass through unchanged; any other throwable
				// becomes a BootstrapMethodError.
				if (!(built instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) built).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return built;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static Object constant(MethodHandle dispatch, Object... args) {
			try {
				if (dispatch.type().parameterCount() < 2
						|| dispatch.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) args[2])
						.invoke(dispatch.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * A LinkageError cause is returned as it is. Otherwise the later, more specific checks
		 * overwrite the default, e.g. NoSuchMethodException becomes NoSuchMethodError, and any
		 * other exception stays an IncompatibleClassChangeError.
		 */
		static LinkageError failure(ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError) {
				return (LinkageError) e.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) {
				error = new IllegalAccessError(e.getMessage());
			}
			if (e instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(e.getMessage());
			}
			if (e instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(e.getMessage());
			}
			// The cause is the underlying cause if there is one, otherwise the reflective
			// exception itself.
			error.initCause(e.getCause() == null ? e : e.getCause());
			return error;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}

	/**
	 * Slot 1 caches the handle to the static StrGuard method with the bootstrapType signature, or
	 * the failure to find it, which get() then rethrows.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage cached = Linkage.cells.get(1);
		if (cached == null) {
			try {
				cached = Linkage.keep(1, MethodHandles.lookup().
						findStatic(StrGuard.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException failure) {
				cached = Linkage.keep(1, null, Linkage.failure(failure));
			} catch (LinkageError failure) {
				cached = Linkage.keep(1, null, failure);
			}
		}
		return (MethodHandle) cached.get();
	}

	private static MethodType bootstrapType() {
		return MethodType.methodType(CallSite.class,
				MethodHandles.Lookup.class, String.class, MethodType.class,
				int.class, String.class, Object[].class);
	}

	private static MethodType renderType() {
		return MethodType.methodType(String.class, String.class, String.class);
	}

}
