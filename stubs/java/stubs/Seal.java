/*
 * Stand-in (test and local-run support only, not a real panel): the crypto of the server stand-in.
 * It mirrors, from the server's side, what the app's security helper does: the master key derived from
 * the app's signing certificate, request signatures, and AES-256-GCM seals (base64 of a 12-byte IV
 * followed by ciphertext and 128-bit tag) whose key is the SHA-256 of the byte layout the app uses.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class Seal {
    static final SecureRandom RNG = new SecureRandom();
    private static final String PEPPER = "YOUR_MASTER_PEPPER";

    private Seal() { }

    /** HMAC-SHA256("YOUR_MASTER_PEPPER", hex(SHA-256(certificate DER)) + ":" + package name). */
    static byte[] masterKey(Path certPem, String packageName) throws Exception {
        String pem = new String(Files.readAllBytes(certPem), StandardCharsets.US_ASCII);
        byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
        return hmac(PEPPER.getBytes(StandardCharsets.UTF_8), hex(sha256(der)) + ":" + packageName);
    }

    /** The app's canonical form: POST, action, ts, nonce, device, token, hex SHA-256 of the raw body. */
    static String signature(byte[] master, String action, String ts, String nonce, String dev, String token, byte[] body) {
        String canonical = "POST\n" + action + "\n" + ts + "\n" + nonce + "\n" + dev + "\n" + token + "\n" + hex(sha256(body));
        return hex(hmac(master, canonical));
    }

    /** enc_session: key SHA-256(master + "|LOGIN|" + nonce + "|" + dev), AAD "LOGIN:" + nonce + ":" + dev. */
    static String sessionSeal(byte[] master, String secretHex, String nonce, String dev) throws Exception {
        byte[] key = sha256(concat(master, utf8("|LOGIN|" + nonce + "|" + dev)));
        return seal(key, utf8(secretHex), utf8("LOGIN:" + nonce + ":" + dev));
    }

    /** enc_vault: gzip of the vault JSON; key SHA-256(master + "|" + secret bytes + "|VAULT|ts|nonce|dev"). */
    static String vaultSeal(byte[] master, String secretHex, String ts, String nonce, String dev, String vaultJson) throws Exception {
        byte[] key = sha256(concat(master, utf8("|"), unhex(secretHex), utf8("|VAULT|" + ts + "|" + nonce + "|" + dev)));
        return seal(key, gzip(utf8(vaultJson)), utf8("VAULT:" + ts + ":" + nonce + ":" + dev));
    }

    /** play seal: key SHA-256(master + "|" + secret bytes + "|PLAY|nonce|dev|channel"), AAD "PLAY:ts:nonce:channel". */
    static String playSeal(byte[] master, String secretHex, String ts, String nonce, String dev, int channelId, String json) throws Exception {
        byte[] key = sha256(concat(master, utf8("|"), unhex(secretHex), utf8("|PLAY|" + nonce + "|" + dev + "|" + channelId)));
        return seal(key, utf8(json), utf8("PLAY:" + ts + ":" + nonce + ":" + channelId));
    }

    static String seal(byte[] key, byte[] plain, byte[] aad) throws Exception {
        byte[] iv = new byte[12];
        RNG.nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        c.updateAAD(aad);
        return Base64.getEncoder().encodeToString(concat(iv, c.doFinal(plain)));
    }

    static byte[] hmac(byte[] key, String msg) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(utf8(msg));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] sha256(byte[] in) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(in);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] gzip(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(in.length / 3 + 64);
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(in);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) sb.append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
        return sb.toString();
    }

    static byte[] unhex(String s) {
        if ((s.length() & 1) != 0) throw new IllegalArgumentException("odd hex");
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(s.charAt(2 * i), 16), lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) throw new IllegalArgumentException("bad hex");
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RNG.nextBytes(b);
        return hex(b);
    }
}
