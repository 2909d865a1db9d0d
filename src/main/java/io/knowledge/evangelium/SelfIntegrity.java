package io.knowledge.evangelium;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * At-rest integrity for the Evangelium JAR (tamper-evidence, not DRM). <b>Opt-in</b>: a build that
 * integrity-checks its embedded text calls {@link #verify(String)} once during startup (before reading
 * the text). The embedded manifest is verified against the embedded signature with the embedded public
 * key, and every command entry in the JAR under the given root must hash-match the manifest. Any
 * tampering with the shipped text therefore fails verification. Without an embedded manifest the check
 * is skipped.
 */
public final class SelfIntegrity {

    private static final String MANIFEST = "";
    private static final String SIGNATURE = "";
    private static final String PUBLIC_KEY = "";

    private static volatile boolean done;

    private SelfIntegrity() {
    }

    /**
     * Verifies the manifest signature and that every embedded command's hash matches. A no-op when no
     * manifest is embedded; throws {@link IllegalStateException} on tampering.
     *
     * @param commandResourceRoot prefix of the command entries in the JAR; only commands under it are
     *                            hash-checked
     */
    public static synchronized void verify(final String commandResourceRoot) {
        if (done) {
            return;
        }
        final byte[] manifest = readResource(StrGuard.d("", -386365781));
        if (manifest == null) {
            done = true; // no integrity manifest embedded, nothing to check
            System.getLogger(StrGuard.d("", 1819143091)).log(System.Logger.Level.DEBUG,
                    StrGuard.d("", -1824649714));
            return;
        }
        try {
            final java.net.URL codeSource =
                    SelfIntegrity.class.getProtectionDomain().getCodeSource().getLocation();
            try (java.util.zip.ZipFile jar = new java.util.zip.ZipFile(new java.io.File(codeSource.toURI()))) {
                verifyEntries(commandResourceRoot, manifest, readResource(StrGuard.d("", 1324525521)),
                        readResource(StrGuard.d("", 1204426079)), jar);
            }
        } catch (final RuntimeException e) {
            throw e;
        } catch (final Exception e) {
            throw new IllegalStateException(StrGuard.d("", -1982546267));
        }
        done = true;
    }

    private static void verifyEntries(final String commandResourceRoot, final byte[] manifest, final byte[] sig,
                                      final byte[] pub, final java.util.zip.ZipFile jar) throws Exception {
        // 1) The manifest itself must be genuine (signed by the embedded key).
        if (sig == null || pub == null) {
            throw new IllegalStateException(StrGuard.d("", -1977272179));
        }
        final java.security.PublicKey key = java.security.KeyFactory.getInstance(StrGuard.d("", -1326945267))
                .generatePublic(new java.security.spec.X509EncodedKeySpec(pub));
        final java.security.Signature verifier = java.security.Signature.getInstance(StrGuard.d("", -1326925679));
        verifier.initVerify(key);
        verifier.update(manifest);
        if (!verifier.verify(sig)) {
            throw new IllegalStateException(StrGuard.d("", 1833949910));
        }
        // 2) Every command in the JAR must hash-match the manifest, and vice versa.
        final java.util.Map<String, String> expected = new java.util.HashMap<>();
        for (final String line : new String(manifest, java.nio.charset.StandardCharsets.UTF_8)
                .split(StrGuard.d("", -483278529))) {
            if (!line.isEmpty()) {
                final int space = line.indexOf(' ');
                expected.put(line.substring(space + 1), line.substring(0, space));
            }
        }
        final java.security.MessageDigest digest = java.security.MessageDigest.getInstance(StrGuard.d("", -2084354030));
        final java.util.Map<String, String> actual = new java.util.HashMap<>();
        final java.util.Enumeration<? extends java.util.zip.ZipEntry> entries = jar.entries();
        while (entries.hasMoreElements()) {
            final java.util.zip.ZipEntry entry = entries.nextElement();
            if (entry.getName().endsWith(StrGuard.d("", 759221300)) && entry.getName().startsWith(commandResourceRoot)) {
                try (InputStream in = jar.getInputStream(entry)) {
                    actual.put(entry.getName(), java.util.HexFormat.of()
                            .formatHex(digest.digest(in.readAllBytes())));
                }
            }
        }
        if (!actual.equals(expected)) {
            throw new IllegalStateException(StrGuard.d("", -1320403801));
        }
    }

    /**
     * Rollup over the JAR's current bytes for every path listed in the embedded manifest, or {@code null}
     * when no manifest is embedded or the rollup cannot be computed.
     */
    public static String rollup() {
        final byte[] manifest = readResource(StrGuard.d("", -387881193));
        if (manifest == null) {
            return null;
        }
        try {
            final java.net.URL codeSource =
                    SelfIntegrity.class.getProtectionDomain().getCodeSource().getLocation();
            try (java.util.zip.ZipFile jar = new java.util.zip.ZipFile(new java.io.File(codeSource.toURI()))) {
                return rollupOf(manifest, jar);
            }
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * Hex digest of the embedded manifest's raw bytes, or {@code null} when no manifest is embedded or
     * the digest cannot be computed.
     */
    public static String manifestId() {
        final byte[] manifest = readResource(StrGuard.d("", -388129615));
        if (manifest == null) {
            return null;
        }
        try {
            return java.util.HexFormat.of()
                    .formatHex(java.security.MessageDigest.getInstance(StrGuard.d("", -2080607123)).digest(manifest));
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * Rollup over the bytes actually present in the JAR for each path the manifest lists; a path with no
     * JAR entry contributes an empty hash.
     */
    private static String rollupOf(final byte[] manifest, final java.util.zip.ZipFile jar) throws Exception {
        final java.security.MessageDigest digest = java.security.MessageDigest.getInstance(StrGuard.d("", -2080603659));
        final java.util.TreeMap<String, String> sorted = new java.util.TreeMap<>();
        for (final String line : new String(manifest, java.nio.charset.StandardCharsets.UTF_8)
                .split(StrGuard.d("", -485587498))) {
            if (!line.isEmpty()) {
                final String path = line.substring(line.indexOf(' ') + 1);
                final java.util.zip.ZipEntry entry = jar.getEntry(path);
                try (InputStream in = entry == null ? null : jar.getInputStream(entry)) {
                    sorted.put(path, entry == null ? "" : java.util.HexFormat.of()
                            .formatHex(digest.digest(in.readAllBytes())));
                }
            }
        }
        return hashTree(sorted);
    }

    /** Rollup over the hash manifest alone (path→hash). */
    private static String rollupOf(final byte[] manifest) throws Exception {
        final java.util.TreeMap<String, String> sorted = new java.util.TreeMap<>();
        for (final String line : new String(manifest, java.nio.charset.StandardCharsets.UTF_8)
                .split(StrGuard.d("", -486406817))) {
            if (!line.isEmpty()) {
                final int space = line.indexOf(' ');
                sorted.put(line.substring(space + 1), line.substring(0, space));
            }
        }
        return hashTree(sorted);
    }

    /** Hex digest of the given content. */
    private static String hexDigest(final byte[] content) throws Exception {
        return java.util.HexFormat.of()
                .formatHex(java.security.MessageDigest.getInstance(StrGuard.d("", -2080982650)).digest(content));
    }

    /**
     * Aggregates a name→hash map (sorted by name) into one digest — hash-of-hashes, so the rollup commits
     * to both which texts exist and their hashes, in a deterministic order.
     */
    private static String hashTree(final java.util.TreeMap<String, String> sorted) throws Exception {
        final StringBuilder builder = new StringBuilder();
        for (final java.util.Map.Entry<String, String> entry : sorted.entrySet()) {
            builder.append(entry.getKey()).append('\0').append(entry.getValue()).append('\n');
        }
        return java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance(StrGuard.d("", -2081165222))
                .digest(builder.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8)));
    }

    /**
     * Compares the hash recorded for {@code url} in {@code hashes} with {@code committedHash}. Returns one
     * verdict string when they match and another when they differ, and {@code null} when any argument is
     * missing or empty, or {@code hashes} has no entry for {@code url}.
     *
     * @param url           key looked up in {@code hashes}
     * @param committedHash hash to compare against
     * @param hashes        url → recomputed hex hash; may be {@code null}
     */
    public static String verdict(final String url, final String committedHash, final Map<String, String> hashes) {
        if (url == null || url.isEmpty() || committedHash == null || committedHash.isEmpty() || hashes == null) {
            return null;
        }
        final String recomputed = hashes.get(url);
        if (recomputed == null) {
            return null;
        }
        return recomputed.equals(committedHash) ? StrGuard.d("", 100420968) : StrGuard.d("", -671721263);
    }

    private static byte[] readResource(final String name) {
        try (InputStream in = SelfIntegrity.class.getResourceAsStream(name)) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }
}
