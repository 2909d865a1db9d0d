package io.knowledge.evangelium;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Offline proof of a license authorization.
 *
 * {@link #delegate} builds a host-local property set, {@link #hello} answers with a freshly
 * signed hello, and {@link Verifier} checks such a hello against the license server's public key.
 */
public final class ACLicenseProof {

	private ACLicenseProof() {
	}

	/** Maximum age of the license timestamp. */
	private static final long LICENSE_AGE = 120_000L;

	/** Lifetime of a delegation. */
	private static final long DELEGATION_AGE = 300_000L;

	/** Tolerated clock difference between hosts. */
	private static final long CLOCK_SKEW = 30_000L;

	/** Maximum number of remembered hellos per identity. */
	private static final int NONCES_PER_IDENTITY = 64;

	private static String encodeBase64(String value) {
		return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
	}

	private static String decodeBase64(String value) {
		return new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
	}

	// =====================================================================
	// Issuance
	// =====================================================================

	/**
	 * Assembles the property set for one license.
	 *
	 * @param lic  signed license reply
	 * @param svr  key that signs the delegation
	 * @param identifier  identifier stored in plain text
	 * @param now  current time
	 * @return a host-local property map with the license, the identifier, the signed delegation
	 *             and the delegated private key
	 */
	public static Properties delegate(Reply lic, PrivateKey svr, String identifier, long now) throws GeneralSecurityException {
		KeyPair stc = KeyPairGenerator.getInstance(StrGuard.d("", -1280844980)).generateKeyPair();
		Reply l = new Reply(Map.of(
			StrGuard.d("", -1777853555), StrGuard.d("", -1688974450), StrGuard.d("", -1601316168),
			UUID.randomUUID().toString(),
			StrGuard.d("", 1246941697), Base64.getEncoder().encodeToString(stc.getPublic().getEncoded()),
			StrGuard.d("", 1793431260), Long.toString(now + DELEGATION_AGE)));
		l.sign(svr);

		Properties x = new Properties();
		x.setProperty(StrGuard.d("", -610484585), lic.encode());
		x.setProperty(StrGuard.d("", 260581181), identifier);
		x.setProperty(StrGuard.d("", 1612840629), l.encode());
		x.setProperty(StrGuard.d("", 1940933404), Base64.getEncoder().encodeToString(stc.getPrivate().getEncoded()));
		return x;
	}

	// =====================================================================
	// Hello
	// =====================================================================

	/**
	 * Builds a fresh hello signed with the delegated key.
	 *
	 * @param lic property set — see {@link #delegate(Reply, PrivateKey, String, long)}
	 * @param now current time
	 * @return the encoded, signed hello
	 */
	public static String hello(Properties lic, long now) throws GeneralSecurityException {
		Reply l = Reply.decode(lic.getProperty(StrGuard.d("", 1612769324)));
		Reply l2 = new Reply(Map.of(
			StrGuard.d("", -610355836), encodeBase64(lic.getProperty(StrGuard.d("", -610364349))),
			StrGuard.d("", 260946562), lic.getProperty(StrGuard.d("", 260927480)),
			StrGuard.d("", 1613196895), encodeBase64(l.encode()),
			StrGuard.d("", -1601754886), l.get(StrGuard.d("", -1601751064)),
			StrGuard.d("", -320832352), Long.toString(now),
			StrGuard.d("", -389268640), UUID.randomUUID().toString()));
		return l2.sign(Reply.privateKey(lic.getProperty(StrGuard.d("", 1941374098)))).encode();
	}

	// =====================================================================
	// Verification and replay tracking
	// =====================================================================

	/**
	 * Result of a successful verification, valid until {@code expires}.
	 */
	public record Authorization(String instance, String identity, long expires) {
	}

	/**
	 * Verifier of hellos, bound to the license server's public key.
	 *
	 * Stateful: remembers accepted hellos until they expire and keeps at most
	 * {@value ACLicenseProof#NONCES_PER_IDENTITY} of them per identity.
	 */
	public static final class Verifier {

		private final PublicKey trustedKeyServer;

		/** Replay cache: accepted keys mapped to their expiry. */
		private final Map<String, Long> seen = new LinkedHashMap<>();

		/**
		 * @param trustedKeyServer license-server public key
		 */
		public Verifier(PublicKey trustedKeyServer) {
			this.trustedKeyServer = Objects.requireNonNull(trustedKeyServer);
		}

		/**
		 * Validates a hello received from a peer.
		 *
		 * @param encoded  encoded hello
		 * @param now  current time
		 * @return the authorization once it verifies; otherwise null
		 */
		public synchronized Authorization verify(String encoded, long now) {
			if (encoded == null || encoded.length() > 65536) {
				return null;
			}
			try {
				Reply l2 = Reply.decode(encoded);
				Reply l = Reply.decode(decodeBase64(l2.get(StrGuard.d("", 1659026690))));
				Reply server = Reply.decode(decodeBase64(l2.get(StrGuard.d("", -648191450))));
				PublicKey acs = Reply.publicKey(l2.get(StrGuard.d("", 222843760)));
				String fingerprint = Hash.sha256(Base64.getDecoder().decode(l2.get(StrGuard.d("", 222843760))))
					.substring(0, 32);
				long issuedAt = Long.parseLong(server.get(StrGuard.d("", -2057490290)));
				long delegationExpires = Long.parseLong(l.get(StrGuard.d("", 1747356448)));
				long stamped = Long.parseLong(l2.get(StrGuard.d("", -299814133)));

				// license: server signature, fixed field value, fingerprint and timestamps
				if (!server.verify(trustedKeyServer)
					|| !StrGuard.d("", 71718959).equals(server.get(StrGuard.d("", 1141452187)))
					|| !fingerprint.equals(server.get(StrGuard.d("", -106707410)))
					|| issuedAt < now - LICENSE_AGE || issuedAt > now + CLOCK_SKEW
					|| stamped < now - CLOCK_SKEW || stamped > now + CLOCK_SKEW
					|| delegationExpires <= now || delegationExpires > now + DELEGATION_AGE + CLOCK_SKEW) {
					return null;
				}
				// delegation: allowed value, signature, matching field and the hello's own signature
				if (!Set.of(StrGuard.d("", -1717743465), StrGuard.d("", 729713987)).contains(l.get(StrGuard.d("", -1799356376)))
					|| !l.verify(acs)
					|| !Objects.equals(l2.get(StrGuard.d("", -1569019366)), l.get(StrGuard.d("", -1568982825)))
					|| !l2.verify(Reply.publicKey(l.get(StrGuard.d("", 1219181609))))) {
					return null;
				}
				UUID.fromString(l2.get(StrGuard.d("", -1569152722)));
				UUID.fromString(l2.get(StrGuard.d("", -365778804)));
				long expires = Math.min(delegationExpires, issuedAt + LICENSE_AGE);
				if (expires <= now) {
					return null;
				}

				// replay protection: a hello is accepted once; entries per identity are bounded
				seen.values().removeIf(expired -> expired <= now);
				String key = deriveKey(fingerprint, l.get(StrGuard.d("", 1219433084)), l2.get(StrGuard.d("", -365434264)));
				if (seen.containsKey(key)) {
					return null;
				}
				if (seen.keySet().stream().filter(
					candidate -> candidate.startsWith(derivePrefix(fingerprint))).count() >= NONCES_PER_IDENTITY) {
					return null;
				}
				seen.put(key, expires);

				return new Authorization(l2.get(StrGuard.d("", -1569483383)), fingerprint, expires);
			} catch (GeneralSecurityException | RuntimeException e) {
				return null;
			}
		}

		// String concatenations linked through the StrGuard bootstrap
		private static String deriveKey(String fingerprint, String keyPart, String helloPart) {
			Linkage linked = Linkage.cells.get(0);
			if (linked == null) {
				try {
					linked = Linkage.keep(0,
						Linkage.site(bootstrap(), MethodHandles.lookup(), "", keyType(), -1153138214, ""), null);
				} catch (LinkageError error) {
					linked = Linkage.keep(0, null, error);
				}
			}
			try {
				return (String) ((CallSite) linked.get()).getTarget().invokeExact(fingerprint, keyPart, helloPart);
			} catch (Throwable thrown) {
				throw Linkage.pass(thrown);
			}
		}

		private static String derivePrefix(String fingerprint) {
			Linkage linked = Linkage.cells.get(1);
			if (linked == null) {
				try {
					linked = Linkage.keep(1,
						Linkage.site(bootstrap(), MethodHandles.lookup(), "", prefixType(), -840716307, ""), null);
				} catch (LinkageError error) {
					linked = Linkage.keep(1, null, error);
				}
			}
			try {
				return (String) ((CallSite) linked.get()).getTarget().invokeExact(fingerprint);
			} catch (Throwable thrown) {
				throw Linkage.pass(thrown);
			}
		}

		private static MethodHandle bootstrap() {
			Linkage linked = Linkage.cells.get(2);
			if (linked == null) {
				try {
					linked = Linkage.keep(2, MethodHandles.lookup().findStatic(StrGuard.class, "", bootstrapType()), null);
				} catch (ReflectiveOperationException error) {
					linked = Linkage.keep(2, null, Linkage.failure(error));
				} catch (LinkageError error) {
					linked = Linkage.keep(2, null, error);
				}
			}
			return (MethodHandle) linked.get();
		}

		private static MethodType bootstrapType() {
			Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, int.class,
				String.class, Object[].class};
			return MethodType.methodType(CallSite.class, parameters);
		}

		private static MethodType keyType() {
			Class<?>[] parameters = {String.class, String.class, String.class};
			return MethodType.methodType(String.class, parameters);
		}

		private static MethodType prefixType() {
			Class<?>[] parameters = {String.class};
			return MethodType.methodType(String.class, parameters);
		}
	}

	/** Lazily linked call sites and method handles, cached once per slot. */
	private static final class Linkage {
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError failure(ReflectiveOperationException thrown) {
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException) {
				error = new IllegalAccessError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(thrown.getMessage());
			}
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
