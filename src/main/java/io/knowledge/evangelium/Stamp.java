package io.knowledge.evangelium;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * A signed build stamp stored as a resource inside the artifact itself: a
 * stamp generator injects it into every {@link #PATHS} location when
 * packaging, and readers find it on the class path or in the jar bytes.
 *
 * <p>The stamp is a signed {@link Reply} naming the identity of the key it is
 * bound to and an optional build id. {@link #contentHash(byte[])} fingerprints
 * a jar with its stamp entries left out, so stamped builds can be compared.
 */
public final class Stamp {

    /** The resource locations tried in order. */
    public static final String[] PATHS = {StrGuard.d("", -699347530), StrGuard.d("", 518485858),
            StrGuard.d("", -1959169208)};
    private static final Set<String> PATH_SET = Set.of(PATHS);

    // Bounds on the jar walk in readFrom, so a hostile or corrupted artifact
    // is refused cheaply instead of exhausting memory or CPU.
    /** Maximum bytes a jar may occupy as passed to {@link #readFrom(byte[])}. */
    public static final int MAX_JAR_BYTES = 64 << 20;        // 64 MiB
    /** Largest stamp entry retained by {@link #readFrom(byte[])}. */
    private static final int MAX_STAMP_BYTES = 64 << 10;     // 64 KiB
    /** Total decompressed bytes read across all entries (zip-bomb bound). */
    private static final long MAX_SCANNED_BYTES = 512L << 20;
    /** Maximum zip entries walked. */
    private static final int MAX_ENTRIES = 200_000;

    private Stamp() {}

    /**
     * Builds the stamp for the given public key and optional build id, signing
     * the {@code (key-identity, build)} binding.
     *
     * @param publicKeyPem the key whose identity the stamp binds
     * @param build        the build id to bind, or {@code null} for none
     * @param key          the private key that signs the stamp
     * @return the single signed stamp string
     */
    public static String make(String publicKeyPem, String build, PrivateKey key) throws GeneralSecurityException {
        Reply r = new Reply(new LinkedHashMap<>());
        r.fields.put(StrGuard.d("", 1295309169), Reply.keyId(publicKeyPem));
        r.fields.put(StrGuard.d("", -887838833), build == null ? "" : build);
        r.sign(key);
        return r.encode();
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    /** Decodes a base64 form, or returns {@code s} unchanged when it is not valid base64. */
    private static String fromB64(String s) {
        try {
            return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /**
     * The key identity named by {@code stamp}, or {@code ""} when the stamp is
     * absent/blank or names none.
     *
     * @param stamp the stamp string
     * @return the key identity, or {@code ""}
     */
    public static String idOf(String stamp) {
        if (stamp == null || stamp.isBlank()) return "";
        String id = Reply.decode(stamp).get(StrGuard.d("", 1295784803));
        return id == null ? "" : id;
    }

    /**
     * The build id named by {@code stamp}, or {@code ""} when absent, blank or
     * malformed. The signature is not checked here.
     *
     * @param stamp the stamp string
     * @return the build id, or {@code ""}
     */
    public static String buildOf(String stamp) {
        if (stamp == null || stamp.isBlank()) return "";
        try {
            // Malformed input is reported as unknown.
            String b = Reply.decode(stamp).get(StrGuard.d("", -887229602));
            return b == null ? "" : b;
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * Reads every {@link #PATHS} resource through {@code loader} and stores its
     * base64 form in {@code r}, one field per location.
     */
    static void loadPathsInto(Reply r, ClassLoader loader) {
        for (int k = 0; k < PATHS.length; k++) {
            String v = "";
            try (InputStream in = loader.getResourceAsStream(PATHS[k])) {
                if (in != null) {
                    // Bound the entry read; a stamp is tiny, so refuse an
                    // absurd one rather than hold the whole resource.
                    byte[] raw = in.readNBytes(8193);
                    if (raw.length <= 8192) {
                        // Ship the base64 form so the stamp is one transport-safe
                        // token; it is decoded again before verification.
                        v = b64(new String(raw, StandardCharsets.UTF_8));
                    } else {
                        v = StrGuard.d("", -1452950308);
                    }
                }
            } catch (IOException ignored) {
                v = StrGuard.d("", -1453119994);
            }
            r.fields.put(resultKey(k), v);
        }
    }

    /**
     * Verifies the stamps collected by {@link #loadPathsInto} in {@code reply}.
     * When any location field is present, the outcomes of the locations are
     * joined into the result; otherwise the single stamp field of
     * {@code reply} is evaluated.
     *
     * @param reply    the reply holding the loaded stamp sources
     * @param trustKey the public key the stamps must verify against ({@code null} → nothing to check)
     * @return the combined outcome, or {@code null} when nothing was checked
     */
    private static String verifyAll(Reply reply, PublicKey trustKey, String expectedId, String expectedBuild) {
        if (trustKey == null) return null;
        boolean anyAttempted = false;
        String out = "";
        for (int i = 0; i < PATHS.length; i++) {
            String sub = reply.get(lookupKey(i));
            anyAttempted |= (sub != null);
            // Decode the shipped base64 form, then verify the stamp.
            String v = verify(sub == null ? "" : fromB64(sub), trustKey, expectedId, expectedBuild);
            if (!StrGuard.d("", 77061490).equals(v)) {
                out = joinResults(out, out.isEmpty() ? "" : StrGuard.d("", 181184565), i + 1, v);
            }
        }
        if (anyAttempted) return out.isEmpty() ? StrGuard.d("", 76265891) : out;
        return evaluate(reply.fields.containsKey(StrGuard.d("", 1225547818)),
                reply.get(StrGuard.d("", 1225743735)), trustKey, expectedId, expectedBuild);
    }

    /**
     * Returns the first non-blank stamp found at the {@link #PATHS} locations
     * through {@code loader}, or {@code ""} when there is none.
     *
     * @param loader the class loader to search
     * @return the stamp, or {@code ""}
     */
    public static String read(ClassLoader loader) {
        for (String p : PATHS) {
            try (InputStream in = loader.getResourceAsStream(p)) {
                if (in != null) {
                    String stamp = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
                    if (!stamp.isEmpty()) return stamp;
                }
            } catch (IOException ignored) {
                // try the next
            }
        }
        return "";
    }

    /**
     * Reads the raw stamp out of a stamped jar's bytes, or {@code ""} when it
     * has none or the jar is empty or too large. A raw {@link ZipInputStream}
     * walk is used, and the first non-blank hit in {@link #PATHS} order wins.
     *
     * @param jarBytes the artifact bytes
     * @return the stamp, or {@code ""}
     */
    public static String readFrom(byte[] jarBytes) throws IOException {
        // Bound the jar and the walk: cap the accepted size, the entry count,
        // and the total decompressed bytes.
        if (jarBytes == null || jarBytes.length == 0 || jarBytes.length > MAX_JAR_BYTES) return "";
        String[] found = new String[PATHS.length];       // first non-blank hit per declared location
        long scanned = 0L;
        int entries = 0;
        byte[] buf = new byte[8192];
        try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(jarBytes))) {
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                if (++entries > MAX_ENTRIES) break;       // bound the walk
                int idx = indexOfPath(e.getName());
                // Drain the whole entry to advance the stream, but retain only
                // the first accepted hit per location, bounding each to
                // MAX_STAMP_BYTES so an oversized entry cannot exhaust memory.
                ByteArrayOutputStream bo = (idx >= 0 && found[idx] == null) ? new ByteArrayOutputStream() : null;
                int n;
                while ((n = zin.read(buf)) != -1) {
                    scanned += n;
                    if (scanned > MAX_SCANNED_BYTES) return firstNonNull(found);   // stop: return hits so far
                    if (bo != null && bo.size() <= MAX_STAMP_BYTES) bo.write(buf, 0, n);
                }
                if (bo != null && bo.size() > 0 && bo.size() <= MAX_STAMP_BYTES) {
                    String s = new String(bo.toByteArray(), StandardCharsets.UTF_8).trim();
                    if (!s.isEmpty()) found[idx] = s;
                }
            }
        }
        return firstNonNull(found);
    }

    /**
     * Returns the index of {@code name} in {@link #PATHS}, or {@code -1} if it
     * is not a known stamp location.
     */
    private static int indexOfPath(String name) {
        for (int i = 0; i < PATHS.length; i++) {
            if (PATHS[i].equals(name)) return i;
        }
        return -1;
    }

    /** Returns the first non-null element of {@code vals}, else {@code ""}. */
    private static String firstNonNull(String[] vals) {
        for (String v : vals) {
            if (v != null) return v;
        }
        return "";
    }

    /**
     * Verifies {@code stamp} when a key is given and the stamp is marked
     * present; otherwise returns {@code null}.
     */
    public static String evaluate(boolean present, String stamp, PublicKey trustKey, String expectedId,
            String expectedBuild) {
        if (trustKey != null && present) {
            return verify(stamp, trustKey, expectedId, expectedBuild);
        }
        return null;
    }

    /**
     * Verifies a stamp against {@code trustKey}: the signature must hold, the
     * stamp must name {@code expectedId}, and, if {@code expectedBuild} is
     * supplied, the stamp must name that build.
     *
     * @param stamp         the stamp from the artifact
     * @param trustKey      the public key the signature must verify against
     * @param expectedId    the key identity the stamp must name
     * @param expectedBuild the build id the stamp must name, or {@code null}
     * @return the outcome of the check
     */
    public static String verify(String stamp, PublicKey trustKey, String expectedId, String expectedBuild) {
        if (stamp == null || stamp.isBlank()) return StrGuard.d("", 313430166);
        Reply pledged = Reply.decode(stamp);
        if (!pledged.verify(trustKey)) return StrGuard.d("", 905945835);
        if (!expectedId.equals(pledged.get(StrGuard.d("", 1298219130)))) return StrGuard.d("", 577560098);
        if (expectedBuild != null && !expectedBuild.equals(pledged.get(StrGuard.d("", -884495436)))) {
            return StrGuard.d("", 1160644230);
        }
        return StrGuard.d("", 78832297);
    }

    /**
     * Returns a copy of the zip {@code in} with {@code stamp} written into
     * every declared {@link #PATHS} location, replacing any existing entries
     * there. This is the operation a build-time stamp generator runs to inject
     * the stamp.
     */
    public static byte[] inject(byte[] in, String stamp) throws IOException {
        byte[] stampBytes = stamp.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream bo = new ByteArrayOutputStream(in.length + 512);
        try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(in));
             ZipOutputStream zout = new ZipOutputStream(bo)) {
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                if (PATH_SET.contains(e.getName())) continue;          // drop any prior stamp
                ZipEntry copy = new ZipEntry(e.getName());
                copy.setTime(e.getTime());
                zout.putNextEntry(copy);
                zin.transferTo(zout);
                zout.closeEntry();
            }
            for (String path : PATHS) {
                zout.putNextEntry(new ZipEntry(path));
                zout.write(stampBytes);
                zout.closeEntry();
            }
        }
        return bo.toByteArray();
    }

    /**
     * The canonical <em>content-hash fingerprint</em>: a SHA-256 digest of
     * everything in {@code jarBytes} <em>except</em> the {@link #PATHS}
     * entries, so it is identical no matter what stamp is in the jar. Entries
     * are sorted by name before hashing, and timestamps are not hashed, so the
     * result is independent of zip order and times.
     */
    public static String contentHash(byte[] jarBytes) throws IOException {
        // Sorted by name → independent of zip packing order/timestamps.
        TreeMap<String, String> perFile = new TreeMap<>();
        try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(jarBytes))) {
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                if (PATH_SET.contains(e.getName())) continue;          // exclude the stamp itself
                perFile.put(e.getName(), Hash.sha256(zin.readAllBytes()));
            }
        }
        StringBuilder acc = new StringBuilder();
        perFile.forEach((n, h) -> acc.append(n).append('=').append(h).append('\n'));
        return Hash.sha256(acc.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Whether {@code jarA} and {@code jarB} are the identical artifact apart
     * from their embedded stamps — the reproducible-build check.
     */
    public static boolean sameIgnoringStamp(byte[] jarA, byte[] jarB) throws IOException {
        return Arrays.equals(
                contentHash(jarA).getBytes(StandardCharsets.UTF_8),
                contentHash(jarB).getBytes(StandardCharsets.UTF_8));
    }

    // The call sites below are bootstrapped through StrGuard and linked once on first use.

    private static String resultKey(int index) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrap(), MethodHandles.lookup(), "", keyType(),
                        654559353, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrap() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(StrGuard.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, int.class, String.class,
                Object[].class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType keyType() {
        Class<?>[] parameters = {int.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String lookupKey(int index) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.site(bootstrap(), MethodHandles.lookup(), "", keyType(),
                        655139871, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String joinResults(String previous, String separator, int location, String result) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrap(), MethodHandles.lookup(), "", joinType(),
                        -1144702897, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(previous, separator, location, result);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType joinType() {
        Class<?>[] parameters = {String.class, String.class, int.class, String.class};
        return MethodType.methodType(String.class, parameters);
    }

    /** A linked call site or bootstrap handle, or the error its linking raised. */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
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

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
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
