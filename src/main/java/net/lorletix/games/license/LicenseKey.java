package net.lorletix.games.license;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

/**
 * Offline verification of licence keys.
 * <p>
 * The payload is signed with Ed25519 and verified against the trusted public keys below.
 * <p>
 * The wire format is {@code SG1.<b64url(payload)>.<b64url(signature)>}. The prefix is not part of
 * the signed payload.
 */
public final class LicenseKey {

    /** Current key prefix. */
    public static final String PREFIX = "SG1";

    private LicenseKey() { }

    // ---------------------------------------------------------------------------------------
    // Trusted signer
    // ---------------------------------------------------------------------------------------
    // DER encoded SubjectPublicKeyInfo keys, base64 split into pieces. Each key is only accepted
    // when the SHA-256 of its joined base64 text matches the fingerprint at the same index.
    private static final String[][] PUBLIC_KEYS = {
            {
                "MCowBQYDK2VwAyEAnuQ2mrFl",
                "5hD7UM6SsCZv/yt+5TnGUYFe",
                "uZ0m7nio+eY="
            },
            {
                "MCowBQYDK2VwAyEAqfnX",
                "Uf6X0PZ27LXT9zLHQoB3",
                "zf5TLPQk/BME/wVbRvg="
            }
    };

    /**
     * Must have at least as many entries as PUBLIC_KEYS, index for index. A shorter array makes
     * publicKeys throw, which verify reports as TAMPERED.
     */
    private static final String[] PUBLIC_FINGERPRINTS = {
            "9af2cd34cf97166e74a52af124aac870dde930104f0701549f36628fabbc80b9",
            "8e4c490d448c21eeed0ffe7550a60f419ea498ad215b294f5718b89cdd29b408"
    };

    /** Outcome of {@link #verify(String)}. Only {@link #OK} carries a {@link License}. */
    public enum Status {
        /** Signed by a trusted key and understood. */
        OK,
        /** Null or blank. */
        MISSING,
        /** Does not have the {@code SG1.x.y} shape, or its parts do not decode. */
        MALFORMED,
        /** Has an {@code SG} prefix of another generation. */
        UNSUPPORTED,
        /** Decodes, but the signature does not verify against any trusted key. */
        FORGED,
        /** No trusted key could be loaded or passed its fingerprint check. */
        TAMPERED
    }

    /** Result of a verification. Read {@link #license()} only when {@link #status()} is {@link Status#OK}. */
    public record Result(License license, Status status) {
        public boolean ok() {
            // Both checks apply, so a Result built with OK but no licence is still not ok.
            return status == Status.OK && license != null;
        }

        static Result bad(Status status) {
            return new Result(null, status);
        }
    }

    /**
     * Verifies a key. Never throws: a broken trust anchor, an odd Java implementation or a hostile
     * string all end as a {@link Status} rather than an exception.
     *
     * @param raw the key as the buyer typed it, whitespace is stripped
     */
    public static Result verify(String raw) {
        if (raw == null) return Result.bad(Status.MISSING);
        // All whitespace is removed, so keys pasted with line breaks or spaces still parse.
        final String key = raw.replaceAll("\\s+", "");
        if (key.isEmpty()) return Result.bad(Status.MISSING);

        final int first = key.indexOf('.');
        final int last = key.lastIndexOf('.');
        // Needs a non-empty prefix and two distinct dots. Extra dots fall into the payload part
        // and fail Base64 decoding.
        if (first <= 0 || last <= first) return Result.bad(Status.MALFORMED);

        // The prefix check ignores case: 'sg1' counts as 'SG1'.
        final String prefix = key.substring(0, first).toUpperCase(Locale.ROOT);
        // Prefixes not starting with SG are MALFORMED. Only another SG generation, such as 'SG2',
        // is UNSUPPORTED.
        if (!prefix.startsWith("SG")) return Result.bad(Status.MALFORMED);
        if (!prefix.equals(PREFIX)) return Result.bad(Status.UNSUPPORTED);

        final byte[] payload;
        final byte[] signature;
        try {
            // The URL decoder accepts input without padding, which is how sign writes it.
            final Base64.Decoder url = Base64.getUrlDecoder();
            payload = url.decode(key.substring(first + 1, last));
            signature = url.decode(key.substring(last + 1));
        } catch (IllegalArgumentException notBase64) {
            return Result.bad(Status.MALFORMED);
        }

        final List<PublicKey> trusted;
        try {
            // Trusted keys are loaded on every call, not cached.
            trusted = publicKeys();
        } catch (Exception anchor) {
            return Result.bad(Status.TAMPERED);
        }
        // All keys failing their fingerprint check is treated like a load failure.
        if (trusted.isEmpty()) return Result.bad(Status.TAMPERED);

        // The signature is checked before parsing, so decode only sees signed bytes.
        if (!signedByAny(trusted, payload, signature)) return Result.bad(Status.FORGED);

        final License license = License.decode(payload);
        // A valid signature over a payload this build cannot parse, such as a newer version, still
        // gives MALFORMED.
        if (license == null) return Result.bad(Status.MALFORMED);
        return new Result(license, Status.OK);
    }

    private static boolean signedByAny(List<PublicKey> trusted, byte[] payload, byte[] signature) {
        for (final PublicKey key : trusted) {
            try {
                // A fresh Signature per key, so one that threw part way is never reused.
                final Signature verifier = Signature.getInstance("Ed25519");
                verifier.initVerify(key);
                verifier.update(payload);
                if (verifier.verify(signature)) return true;
            } catch (Exception ignored) {
                // Try the next trusted key. A bad one is never a reason to throw here.
            }
        }
        return false;
    }

    private static List<PublicKey> publicKeys() throws Exception {
        final KeyFactory factory = KeyFactory.getInstance("Ed25519");
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        final List<PublicKey> out = new ArrayList<>(PUBLIC_KEYS.length);

        for (int i = 0; i < PUBLIC_KEYS.length; i++) {
            // The fingerprint covers the joined base64 text, not the decoded key bytes.
            final String encoded = String.join("", PUBLIC_KEYS[i]);

            final byte[] hash = digest.digest(encoded.getBytes(StandardCharsets.US_ASCII));
            // A mismatched key is skipped, not fatal. The remaining keys can still verify.
            if (!PUBLIC_FINGERPRINTS[i].equals(hex(hash))) continue;

            out.add(factory.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(encoded))));
        }
        return out;
    }

    /** Lowercase hexadecimal. */
    public static String hex(byte[] bytes) {
        final StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Two digits per byte, high nibble first. For example, 0x0A gives '0a' and -1 gives
            // 'ff'.
            out.append(Character.forDigit((b >> 4) & 0xF, 16))
               .append(Character.forDigit(b & 0xF, 16));
        }
        return out.toString();
    }

    // ---------------------------------------------------------------------------------------
    // Build side
    // ---------------------------------------------------------------------------------------

    /** Signs a licence into a key. */
    public static String sign(License license, PrivateKey privateKey) throws Exception {
        // The signed bytes are exactly encode's output, which verify later passes to
        // License.decode.
        final byte[] payload = license.encode();
        final Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(privateKey);
        signer.update(payload);
        final byte[] signature = signer.sign();

        // No padding. The URL decoder in verify accepts that.
        final Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
        return PREFIX + "." + url.encodeToString(payload) + "." + url.encodeToString(signature);
    }

    /** A shortened form of a key, for logs. */
    public static String mask(String key) {
        if (key == null) return "-";
        final String clean = key.replaceAll("\\s+", "");
        // Keys of 16 characters or fewer are hidden completely.
        if (clean.length() <= 16) return "****";
        // Example: a 40-character key keeps its first 8 and last 6 characters around an ellipsis.
        return clean.substring(0, 8) + '\u2026' + clean.substring(clean.length() - 6);
    }
}
