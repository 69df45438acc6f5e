package com.calterex.internal.mesh_le;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The hashing, key agreement and encryption of the mesh association protocol (MASP).
 * <p>
 * The public keys are points on the NIST P-192 curve, sent as two 24-byte halves (x, then y).
 * The JDK's providers no longer run ECDH on that curve, so the point arithmetic is done here on
 * BigInteger; hashing, MAC and encryption use the JDK's SHA-256, HmacSHA256 and AES.
 */
final class SecurityUtils {

    // NIST P-192 (FIPS 186): y^2 = x^3 - 3x + b over the prime p, base point G of order n.
    private static final BigInteger P = new BigInteger("fffffffffffffffffffffffffffffffeffffffffffffffff", 16);
    private static final BigInteger A = P.subtract(BigInteger.valueOf(3));
    private static final BigInteger B = new BigInteger("64210519e59c80e70fa7e9ab72243049feb8deecc146b9b1", 16);
    private static final BigInteger GX = new BigInteger("188da80eb03090f67cbf20eb43a18800f4ff0afd82ff1012", 16);
    private static final BigInteger GY = new BigInteger("07192b95ffc8da78631011ed6b24cdd573f977a11e794811", 16);
    private static final BigInteger N = new BigInteger("ffffffffffffffffffffffff99def836146bc9b1b4d22831", 16);
    private static final int COORDINATE_LENGTH = 24;

    private static final SecureRandom random = new SecureRandom();

    /**
     * Each state machine runs an association on its own thread, so the private key and the public
     * key made with it are kept per thread.
     */
    private static final ThreadLocal<BigInteger> privateKey = new ThreadLocal<BigInteger>();
    private static final ThreadLocal<BigInteger[]> publicKey = new ThreadLocal<BigInteger[]>();

    private SecurityUtils() {
    }

    /**
     * Hashes data with SHA-256 and keeps the last 8 bytes of the digest, least significant first.
     *
     * @param data Data to hash.
     * @param reverse True to hash the bytes in reverse order.
     * @param thirtyOneBits True to keep only the low 31 bits.
     */
    static long computeHash(byte[] data, boolean reverse, boolean thirtyOneBits) {
        byte[] input = data.clone();
        if (reverse) {
            ByteUtils.reverse(input);
        }
        byte[] digest = sha256(input);
        long hash = ByteUtils.readLong(digest, digest.length - 8, 8, true);
        return thirtyOneBits ? hash & 0x7FFFFFFFL : hash;
    }

    /**
     * Makes a fresh key pair for this thread and returns the x coordinate of its public key.
     */
    static byte[] randomKeyPartA() {
        BigInteger key;
        do {
            key = new BigInteger(N.bitLength(), random);
        } while (key.signum() == 0 || key.compareTo(N) >= 0);
        privateKey.set(key);
        publicKey.set(multiply(key, new BigInteger[] {GX, GY}));
        return toBytes(publicKey.get()[0]);
    }

    /**
     * Returns the y coordinate of the public key made by the last randomKeyPartA on this thread.
     */
    static byte[] randomKeyPartB() {
        return toBytes(publicKey.get()[1]);
    }

    /**
     * Agrees the session key with the peer's public key: the x coordinate of the shared point,
     * hashed with SHA-256 and cut to 16 bytes.
     *
     * @param keyPartB The y coordinate of the peer's key.
     * @param keyPartA The x coordinate of the peer's key.
     * @return The 16-byte session key, or null when the peer's key is not a point on the curve.
     */
    static byte[] deriveSessionKey(byte[] keyPartB, byte[] keyPartA) {
        BigInteger x = new BigInteger(1, keyPartA);
        BigInteger y = new BigInteger(1, keyPartB);
        if (privateKey.get() == null || x.compareTo(P) >= 0 || y.compareTo(P) >= 0
                || !y.multiply(y).subtract(x.pow(3).add(A.multiply(x)).add(B)).mod(P).equals(BigInteger.ZERO)) {
            return null;
        }
        BigInteger[] shared = multiply(privateKey.get(), new BigInteger[] {x, y});
        if (shared == null) {
            return null;
        }
        return Arrays.copyOf(sha256(toBytes(shared[0])), 16);
    }

    /**
     * Encrypts data with AES in counter mode under the key; the counter starts at the first 16
     * bytes of the label's SHA-256, so each label gives its own key stream.
     *
     * @return The encrypted bytes, as many as data holds.
     */
    static byte[] encrypt(byte[] data, byte[] key, String label) throws InvalidKeyException {
        try {
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            byte[] counter = Arrays.copyOf(sha256(label.getBytes("UTF-8")), 16);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(counter));
            return cipher.doFinal(data);
        } catch (InvalidKeyException e) {
            throw e;
        } catch (GeneralSecurityException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the key stored under the name.
     *
     * @throws InvalidKeyException when no key is stored under it.
     */
    static byte[] toKey(String name) throws InvalidKeyException {
        byte[] key = KeyStorage.getKey(name);
        if (key == null) {
            throw new InvalidKeyException("No key stored as " + name);
        }
        return key;
    }

    /**
     * The confirmation value: HmacSHA256 of the data keyed with the random, cut to length bytes.
     */
    static byte[] computeConfirmation(byte[] data, byte[] randomValue, int length) throws InvalidKeyException {
        Mac mac;
        try {
            mac = Mac.getInstance("HmacSHA256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        mac.init(new SecretKeySpec(randomValue, "HmacSHA256"));
        return Arrays.copyOf(mac.doFinal(data), length);
    }

    static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] toBytes(BigInteger value) {
        byte[] raw = value.toByteArray();
        byte[] out = new byte[COORDINATE_LENGTH];
        int length = Math.min(raw.length, COORDINATE_LENGTH);
        System.arraycopy(raw, raw.length - length, out, COORDINATE_LENGTH - length, length);
        return out;
    }

    /**
     * Multiplies a point by a scalar (double and add, affine coordinates). Null stands for the
     * point at infinity.
     */
    private static BigInteger[] multiply(BigInteger scalar, BigInteger[] point) {
        BigInteger[] result = null;
        for (int i = scalar.bitLength() - 1; i >= 0; i--) {
            result = add(result, result);
            if (scalar.testBit(i)) {
                result = add(result, point);
            }
        }
        return result;
    }

    private static BigInteger[] add(BigInteger[] first, BigInteger[] second) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        BigInteger slope;
        if (first[0].equals(second[0])) {
            if (!first[1].equals(second[1]) || first[1].signum() == 0) {
                return null;
            }
            slope = first[0].pow(2).multiply(BigInteger.valueOf(3)).add(A)
                    .multiply(first[1].shiftLeft(1).modInverse(P)).mod(P);
        } else {
            slope = second[1].subtract(first[1]).multiply(second[0].subtract(first[0]).modInverse(P)).mod(P);
        }
        BigInteger x = slope.pow(2).subtract(first[0]).subtract(second[0]).mod(P);
        BigInteger y = slope.multiply(first[0].subtract(x)).subtract(first[1]).mod(P);
        return new BigInteger[] {x, y};
    }
}
