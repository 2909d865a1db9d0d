/*
 * Provides authenticated encryption for single messages and for chunked streams, plus a
 * key-agreement step that turns an ephemeral key pair and a server public key into a pair of
 * session keys. request builds the client message and openRequest reverses it on the server; both
 * call deriveSession, so each side gets the same Session. seal and open frame one message as nonce
 * followed by ciphertext and tag. sealStream and openStream split data into 1 MiB chunks, encrypt
 * them on a shared thread pool, derive each chunk's nonce from its position and emit results in
 * submission order.
 */
package io.knowledge.evangelium;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Crypto {

	private Crypto() {
	}

	private static final SecureRandom RANDOM = new SecureRandom();

	public static KeyPair newX25519() throws GeneralSecurityException {
		return KeyPairGenerator.getInstance(StrGuard.d("", 176849760)).generateKeyPair();
	}

	public static PublicKey x25519Public(final byte[] raw) throws GeneralSecurityException {
		return KeyFactory.getInstance(StrGuard.d("", 176717290)).generatePublic(new X509EncodedKeySpec(raw));
	}

	/**
	 * Both sides reach the same keys: each combines its own private key with the other's public
	 * key and salts with the client's encoded ephemeral key. The shared secret and the
	 * intermediate key are zeroed after use.
	 */
	private static Session deriveSession(final PrivateKey mine, final PublicKey theirs, final byte[] salt)
			throws GeneralSecurityException {
		final var agree = KeyAgreement.getInstance(StrGuard.d("", 183992360));
		agree.init(mine);
		agree.doPhase(theirs, true);
		final var shared = agree.generateSecret();
		final var prk = hmac(salt, shared);
		Arrays.fill(shared, (byte) 0);
		try {
			// Two labels give two independent keys from one intermediate key.
			return new Session(hmac(prk, StrGuard.d("", -1653457033).getBytes(StandardCharsets.UTF_8)),
					hmac(prk, StrGuard.d("", 1958718074).getBytes(StandardCharsets.UTF_8)));
		} finally {
			Arrays.fill(prk, (byte) 0);
		}
	}

	private static byte[] hmac(final byte[] key, final byte[] data) throws GeneralSecurityException {
		final var mac = Mac.getInstance(StrGuard.d("", -1113004238));
		mac.init(new SecretKeySpec(key, StrGuard.d("", -1112955719)));
		return mac.doFinal(data);
	}

	private static byte[] aesGcm(final int mode, final byte[] key, final byte[] nonce, final byte[] data)
			throws GeneralSecurityException {
		final var cipher = Cipher.getInstance(StrGuard.d("", -1033287405));
		cipher.init(mode, new SecretKeySpec(key, StrGuard.d("", 259127471)), new GCMParameterSpec(128, nonce));
		return cipher.doFinal(data);
	}

	public static byte[] seal(final byte[] key, final byte[] plain) throws GeneralSecurityException {
		final var nonce = new byte[12];
		RANDOM.nextBytes(nonce);
		// The size is exact because the cipher appends a 16-byte tag, set by the 128-bit GCM
		// parameter, so a 5-byte message becomes 12 + 5 + 16 = 33 bytes.
		return ByteBuffer.allocate(12 + plain.length + 16).put(nonce).put(aesGcm(Cipher.ENCRYPT_MODE, key, nonce, plain))
				.array();
	}

	public static byte[] open(final byte[] key, final byte[] blob) throws GeneralSecurityException {
		if (blob.length < 12 + 16) {
			throw new GeneralSecurityException(StrGuard.d("", -43542888));
		}
		return aesGcm(Cipher.DECRYPT_MODE, key, Arrays.copyOf(blob, 12),
				Arrays.copyOfRange(blob, 12, blob.length));
	}

	public static Object[] request(final PublicKey serverPub, final byte[] plain) throws GeneralSecurityException {
		final var ephemeral = newX25519();
		final var pub = ephemeral.getPublic().getEncoded();
		final var session = deriveSession(ephemeral.getPrivate(), serverPub, pub);
		final var ciphertext = seal(session.request(), plain);
		// Layout: a two-byte big-endian key length, the encoded ephemeral key, then the body as
		// produced by seal.
		final var out = ByteBuffer.allocate(2 + pub.length + ciphertext.length).putShort((short) pub.length).put(pub)
				.put(ciphertext).array();
		return new Object[]{out, session};
	}

	public static Opened openRequest(final PrivateKey serverKey, final byte[] in) throws GeneralSecurityException {
		if (in.length < 2) {
			throw new GeneralSecurityException(StrGuard.d("", 1742121910));
		}
		final var buf = ByteBuffer.wrap(in);
		// The mask reads the length as unsigned, so 0xFFFF becomes 65535 and is rejected below.
		final var keyLen = buf.getShort() & 0xFFFF;
		// With keyLen 44 the input must hold at least 2 + 44 + 12 + 16 = 74 bytes.
		if (keyLen > 200 || in.length < 2 + keyLen + 12 + 16) {
			throw new GeneralSecurityException(StrGuard.d("", -349547831));
		}
		final var clientPubRaw = new byte[keyLen];
		buf.get(clientPubRaw);
		final var body = new byte[buf.remaining()];
		buf.get(body);
		final var session = deriveSession(serverKey, x25519Public(clientPubRaw), clientPubRaw);
		return new Opened(open(session.request(), body), session);
	}

	private static final int CHUNK = 1 << 20;

	private static final int WORKERS = Runtime.getRuntime().availableProcessors();

	/**
	 * With 4 processors this is 8 and with one it is 2; the cap is 32.
	 */
	private static final int AHEAD = Math.max(2, Math.min(32, WORKERS << 1));

	/**
	 * Daemon threads keep the shared pool from holding the JVM open.
	 */
	private static final ExecutorService POOL = Executors.newFixedThreadPool(WORKERS, r -> {
		final var t = new Thread(r, StrGuard.d("", 1208995343));
		t.setDaemon(true);
		return t;
	});

	private static byte[] await(final Future<byte[]> f) throws IOException, GeneralSecurityException {
		try {
			return f.get();
		} catch (final InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException(StrGuard.d("", 1402299584));
		} catch (final ExecutionException e) {
			final var cause = e.getCause();
			// A failed tag check or other cryptographic error surfaces as
			// GeneralSecurityException; any other failure is wrapped as IOException.
			if (cause instanceof GeneralSecurityException) {
				throw (GeneralSecurityException) cause;
			}
			throw new IOException(e.getCause());
		}
	}

	// Each chunk costs a 4-byte length prefix plus a 16-byte tag; an empty chunk terminates the stream.
	public static long sealedSize(final long plainLen) {
		// For 2,500,000 bytes: two full chunks cost 2 × 1,048,596, the 402,848-byte tail costs
		// 402,868, and the empty terminator costs 20.
		final var tail = plainLen % CHUNK;
		return (plainLen / CHUNK) * (CHUNK + 20L) + (tail > 0 ? tail + 20 : 0) + 20;
	}

	private static void writeChunk(final DataOutputStream out, final byte[] sealed) throws IOException {
		out.writeInt(sealed.length);
		out.write(sealed);
	}

	public static void sealStream(final byte[] key, final InputStream in, final OutputStream sink)
			throws IOException, GeneralSecurityException {
		final var out = new DataOutputStream(sink);
		final var pending = new ArrayDeque<Future<byte[]>>();
		for (long seq = 0; ; seq++) {
			// readNBytes fills the whole chunk unless input ends, so only the last data chunk is
			// short and the next read returns zero bytes.
			final var plain = in.readNBytes(CHUNK);
			final var nonce = nonceFor(seq);
			// Tasks may finish in any order, but the FIFO queue keeps output in submission order.
			pending.add(POOL.submit(() -> aesGcm(Cipher.ENCRYPT_MODE, key, nonce, plain)));
			// Writing the oldest result once the queue is full keeps about AHEAD chunks in memory.
			if (pending.size() >= AHEAD) {
				writeChunk(out, await(pending.poll()));
			}
			// The empty chunk is submitted before the break, so it is written as the terminator.
			if (plain.length == 0) {
				break;
			}
		}
		while (!pending.isEmpty()) {
			writeChunk(out, await(pending.poll()));
		}
		out.flush();
	}

	public static void openStream(final byte[] key, final InputStream source, final OutputStream sink)
			throws IOException, GeneralSecurityException {
		final var in = new DataInputStream(source);
		final var pending = new ArrayDeque<Future<byte[]>>();
		for (long seq = 0; ; seq++) {
			final int len;
			try {
				len = in.readInt();
			} catch (final EOFException e) {
				throw new IOException(StrGuard.d("", -36661416));
			}
			// A valid chunk holds at least the 16-byte tag and at most a full chunk plus its tag.
			if (len < 16 || len > CHUNK + 16) {
				throw new IOException(StrGuard.d("", 378385460));
			}
			final var sealed = in.readNBytes(len);
			// Because nonces follow position, a reordered, repeated or dropped chunk fails
			// authentication.
			final var nonce = nonceFor(seq);
			pending.add(POOL.submit(() -> aesGcm(Cipher.DECRYPT_MODE, key, nonce, sealed)));
			if (pending.size() >= AHEAD) {
				sink.write(await(pending.poll()));
			}
			// A tag-only chunk is the empty terminator; input that ends before it raises the
			// IOException above.
			if (len == 16) {
				break;
			}
		}
		while (!pending.isEmpty()) {
			sink.write(await(pending.poll()));
		}
	}

	// 12-byte nonce: fixed 4-byte prefix followed by the chunk sequence number.
	private static byte[] nonceFor(final long seq) {
		// Chunk 3 gets the prefix followed by the eight bytes 00 00 00 00 00 00 00 03.
		return ByteBuffer.allocate(12).putInt(0x45564731).putLong(seq).array();
	}

	/**
	 * Holds the keys derived from the two labels; only request is used to seal in this class.
	 */
	public record Session(byte[] request, byte[] response) {
	}

	public record Opened(byte[] plain, Session session) {
	}
}
