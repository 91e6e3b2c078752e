/*
 * Derives a per-install master key by HMAC-ing the hex SHA-256 of the APK's first signing
 * certificate plus the package name under a fixed pepper, and caches it for the process. Every
 * other operation keys off that master. Request signatures are an HMAC over a canonical string.
 * Server envelopes for the login secret, play payload and stream vault are opened with AES-GCM
 * under keys hashed from the master plus context bytes, with AAD that binds the same request
 * values. The unsealed vault becomes an immutable id-to-object map shared through a volatile
 * field, and it is re-sealed to vault.seal in the background.
 */
package app.velnedex.iptv;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Base64;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Security helper: derives a signing-bound master key, signs API requests
 * and unseals stream metadata and session secrets.
 */
final class PlugXSecurity {

    /**
     * Used only as the HMAC key in masterKey, so changing it changes every derived key and
     * signature, and makes an existing vault.seal unreadable.
     */
    private static final String PEPPER = "YOUR_MASTER_PEPPER";
    /**
     * One generator shared by nonces and GCM IVs; SecureRandom is safe to use from several
     * threads.
     */
    private static final SecureRandom RNG = new SecureRandom();

    /**
     * Written only under the class lock in masterKey; volatile lets the unlocked fast-path read
     * see a fully published array.
     */
    private static volatile byte[] cachedMasterKey = null;

    /** Server/client clock offset in seconds. */
    private static volatile long clockOffsetSeconds = 0L;

    /** Immutable read-only map of unsealed stream entries keyed by channel id. */
    private static volatile Map<Integer, JsonObject> vaultEntries = Collections.emptyMap();

    private PlugXSecurity() { }

    /**
     * Stores the server time minus local time, in seconds, as the offset; values at or below the
     * threshold are ignored and the previous offset stays. Example: server 1,800,000,100 against
     * local 1,800,000,000 gives an offset of +100.
     */
    static void updateServerClock(long serverTimestamp) {
        if (serverTimestamp > 1_700_000_000L) {
            long localTimestamp = System.currentTimeMillis() / 1000L;
            clockOffsetSeconds = serverTimestamp - localTimestamp;
        }
    }

    /**
     * Local epoch seconds shifted by the last recorded offset; before any update the offset is 0,
     * so this is plain local time.
     */
    static long currentSyncedTimestamp() {
        return (System.currentTimeMillis() / 1000L) + clockOffsetSeconds;
    }

    /**
     * 16 random bytes rendered as 32 lowercase hex characters.
     */
    static String randomNonceHex() {
        byte[] buf = new byte[16];
        RNG.nextBytes(buf);
        return toHex(buf);
    }

    /**
     * The in-memory map is cleared first, so hasVaultLoaded turns false even if deleting the file
     * fails; file errors are swallowed.
     */
    static void clearVault(Context context) {
        vaultEntries = Collections.emptyMap();
        try {
            if (context != null) {
                File local = new File(context.getFilesDir(), "vault.seal");
                if (local.exists()) local.delete();
            }
        } catch (Exception ignored) { }
    }

    static boolean hasVaultLoaded() {
        return !vaultEntries.isEmpty();
    }

    /**
     * Rebuilds a full stream object from the short keys of a vault entry, with missing string
     * fields becoming empty strings and a missing or non-object h becoming empty headers. Returns
     * null for an id that is not in the vault.
     */
    static JsonObject getVaultStream(int channelId) {
        JsonObject item = vaultEntries.get(channelId);
        if (item == null) return null;

        JsonObject stream = new JsonObject();
        stream.addProperty("id", channelId);
        stream.addProperty("stream_url", PlugXApp.str(item, "u", ""));
        if (item.has("h") && item.get("h").isJsonObject()) {
            stream.add("headers", item.getAsJsonObject("h"));
        } else {
            stream.add("headers", new JsonObject());
        }
        stream.addProperty("manifest_type", PlugXApp.str(item, "m", ""));
        stream.addProperty("license_type", PlugXApp.str(item, "lt", ""));
        stream.addProperty("license_key", PlugXApp.str(item, "lk", ""));
        stream.addProperty("license_url", PlugXApp.str(item, "lu", ""));
        stream.addProperty("drm_id", PlugXApp.str(item, "di", ""));
        return stream;
    }

    /**
     * Derives the key as SHA-256 over master, a '|' byte, the raw salt bytes and the VAULT context
     * string, decrypts, swaps in the parsed map, then queues a disk copy. Any mismatch in key
     * material or AAD makes aesGcmDecrypt throw before the map is touched.
     */
    static void unsealAndLoadStreamVault(Context context, String sealedB64, String saltHex,
                                         long ts, String nonce, String deviceId) throws Exception {
        byte[] master = masterKey(context);
        byte[] salt = fromHex(saltHex);
        String ctx = "|VAULT|" + ts + "|" + nonce + "|" + deviceId;
        byte[] ctxBytes = ctx.getBytes(StandardCharsets.UTF_8);

        // The buffer length is exact: master plus separator plus salt plus context, e.g. 32 + 1 +
        // 16 + context length for a 32-character salt; p tracks the write position.
        byte[] ikm = new byte[master.length + 1 + salt.length + ctxBytes.length];
        int p = 0;
        System.arraycopy(master, 0, ikm, p, master.length); p += master.length;
        ikm[p++] = '|';
        System.arraycopy(salt, 0, ikm, p, salt.length); p += salt.length;
        System.arraycopy(ctxBytes, 0, ikm, p, ctxBytes.length);

        byte[] key = sha256(ikm);
        // The AAD uses ':' separators and binds ts, nonce and device id. If any of them
        // differs from what was sealed, the GCM tag check throws.
        byte[] aad = ("VAULT:" + ts + ":" + nonce + ":" + deviceId).getBytes(StandardCharsets.UTF_8);
        byte[] plaintext = aesGcmDecrypt(key, Base64.decode(sealedB64, Base64.DEFAULT), aad);
        // Parsing runs before persisting, so a plaintext that is not valid gzip JSON throws here
        // and is never written to disk.
        parseCompressedVaultBytes(plaintext);
        persistDeviceSealedVaultAsync(context, plaintext, deviceId);
    }

    /**
     * Inflates the gzip plaintext in memory, parses it as a JSON object and keeps only entries
     * whose key is a positive integer and whose value is an object; keys such as "abc" or "0" are
     * dropped silently. The shared map is replaced only when at least one entry survives, so an
     * empty result leaves the previous vault in place.
     */
    private static void parseCompressedVaultBytes(byte[] plaintext) throws Exception {
        // Initial capacity is a guess of four times the compressed size, at least 4096 bytes; the
        // stream grows beyond it as needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(4096, plaintext.length * 4));
        try (GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(plaintext), 8192)) {
            byte[] buf = new byte[8192];
            int r;
            while ((r = gis.read(buf)) > 0) out.write(buf, 0, r);
        }
        // getAsJsonObject throws if the top-level JSON is not an object, and that exception
        // reaches the caller.
        JsonObject vault = JsonParser.parseString(new String(out.toByteArray(), StandardCharsets.UTF_8)).getAsJsonObject();
        Map<Integer, JsonObject> next = new HashMap<>(vault.size() * 2);
        for (Map.Entry<String, JsonElement> e : vault.entrySet()) {
            try {
                int id = Integer.parseInt(e.getKey());
                if (id > 0 && e.getValue() != null && e.getValue().isJsonObject()) {
                    next.put(id, e.getValue().getAsJsonObject());
                }
            } catch (NumberFormatException ignored) { }
        }
        // Wrapping the map as unmodifiable and publishing it through the volatile field lets
        // readers use it without locks.
        if (!next.isEmpty()) vaultEntries = Collections.unmodifiableMap(next);
    }

    /**
     * Runs on the WORK executor with the application context so the calling Activity is not held,
     * and it swallows every failure. The key SHA-256(master || "|LOCAL_VAULT_V20|" + deviceId) and
     * the AAD "DISK_VAULT:" + deviceId must match loadDeviceSealedVaultIfPresent exactly, or the
     * saved file can no longer be opened.
     */
    private static void persistDeviceSealedVaultAsync(Context context, byte[] plaintext, String deviceId) {
        if (context == null || plaintext == null || plaintext.length == 0) return;
        final Context app = context.getApplicationContext();
        PlugXApp.WORK.execute(() -> {
            try {
                byte[] key = sha256(concat(masterKey(app), ("|LOCAL_VAULT_V20|" + deviceId).getBytes(StandardCharsets.UTF_8)));
                byte[] sealed = aesGcmEncrypt(key, plaintext, ("DISK_VAULT:" + deviceId).getBytes(StandardCharsets.UTF_8));
                // Writes to a temp file and renames it onto vault.seal; if the rename fails it
                // writes the target directly and then removes the temp file.
                File tmp = new File(app.getFilesDir(), "vault.seal.tmp");
                File target = new File(app.getFilesDir(), "vault.seal");
                try (FileOutputStream fos = new FileOutputStream(tmp)) { fos.write(sealed); }
                if (!tmp.renameTo(target)) {
                    try (FileOutputStream fos = new FileOutputStream(target)) { fos.write(sealed); }
                    tmp.delete();
                }
            } catch (Exception ignored) { }
        });
    }

    /**
     * Does nothing when a vault is already in memory, so a vault from the server is not replaced
     * by the disk copy. Files under 32 bytes (at least a 12-byte IV plus a 16-byte tag) or over 16
     * MiB are ignored. Any failure, such as a different device id or master key, is swallowed and
     * the vault stays empty.
     */
    static void loadDeviceSealedVaultIfPresent(Context context, String deviceId) {
        if (context == null || hasVaultLoaded()) return;
        try {
            File file = new File(context.getFilesDir(), "vault.seal");
            if (!file.isFile() || file.length() < 32L || file.length() > 16L * 1024L * 1024L) return;
            byte[] sealed = new byte[(int) file.length()];
            try (FileInputStream in = new FileInputStream(file)) {
                int offset = 0;
                // Loops because one read may return fewer bytes than requested, and it stops at
                // end of stream.
                while (offset < sealed.length) {
                    int read = in.read(sealed, offset, sealed.length - offset);
                    if (read < 0) break;
                    offset += read;
                }
            }
            byte[] key = sha256(concat(masterKey(context), ("|LOCAL_VAULT_V20|" + deviceId).getBytes(StandardCharsets.UTF_8)));
            byte[] plain = aesGcmDecrypt(key, sealed, ("DISK_VAULT:" + deviceId).getBytes(StandardCharsets.UTF_8));
            parseCompressedVaultBytes(plain);
        } catch (Exception ignored) { }
    }

    /**
     * Double-checked locking: the unlocked read returns the cached key, and the re-check inside
     * the lock stops two threads from both deriving it. The HMAC-SHA256 result is 32 bytes and
     * stays the same for a given signing certificate and package name.
     */
    static byte[] masterKey(Context context) {
        byte[] cached = cachedMasterKey;
        if (cached != null) return cached;
        synchronized (PlugXSecurity.class) {
            if (cachedMasterKey != null) return cachedMasterKey;
            try {
                byte[] apkCertBytes = readApkCertificateBytes(context);
                byte[] sigHash = sha256(apkCertBytes);
                String material = toHex(sigHash) + ":" + context.getPackageName();
                cachedMasterKey = hmacSha256Raw(PEPPER.getBytes(StandardCharsets.UTF_8), material.getBytes(StandardCharsets.UTF_8));
                return cachedMasterKey;
            } catch (Exception ignored) {
                // On failure a new zero-filled 32-byte array is returned without being cached, so
                // the next call tries the derivation again.
                return new byte[32];
            }
        }
    }

    /**
     * On API 28 and later it reads signingInfo, taking the first of the content signers when there
     * are several and otherwise the first entry of the certificate history. On older releases, or
     * when that yields nothing, it falls back to the legacy signatures field, and it throws if
     * neither gives a certificate.
     */
    private static byte[] readApkCertificateBytes(Context context) throws Exception {
        PackageManager pm = context.getPackageManager();
        String pkg = context.getPackageName();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageInfo info = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES);
            if (info.signingInfo != null) {
                Signature[] signers = info.signingInfo.hasMultipleSigners()
                        ? info.signingInfo.getApkContentsSigners()
                        : info.signingInfo.getSigningCertificateHistory();
                if (signers != null && signers.length > 0 && signers[0] != null) return signers[0].toByteArray();
            }
        }
        PackageInfo info = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
        if (info.signatures != null && info.signatures.length > 0 && info.signatures[0] != null) {
            return info.signatures[0].toByteArray();
        }
        throw new IllegalStateException("Missing package signature");
    }

    /**
     * The canonical string is six newline-joined fields, starting with POST and ending with the
     * lowercase hex SHA-256 of the UTF-8 body, and the result is its 64-character hex HMAC under
     * the master key. Example: action "login", ts 1800000000 and a null token give
     * "POST\nlogin\n1800000000\n<nonce>\n<device>\n\n<bodyhash>". The server must build the
     * identical string, so field order and separators cannot change on one side alone.
     */
    static String signRequest(Context context, String action, long timestamp,
                              String nonce, String deviceId, String token, String body) {
        byte[] key = masterKey(context);
        // body must not be null; an empty body is still hashed. A null token becomes empty, while
        // a null device id is concatenated as "null".
        String bodyHash = toHex(sha256(body.getBytes(StandardCharsets.UTF_8)));
        String canonical = "POST\n"
                + action + "\n"
                + timestamp + "\n"
                + nonce + "\n"
                + deviceId + "\n"
                + (token == null ? "" : token) + "\n"
                + bodyHash;
        return toHex(hmacSha256Raw(key, canonical.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The key is SHA-256(master || "|LOGIN|nonce|deviceId") with AAD "LOGIN:nonce:deviceId", and
     * unlike vault and play there is no salt. The decrypted text is trimmed of surrounding
     * whitespace.
     */
    static String unsealSessionSecret(Context context, String sealedB64, String nonce, String deviceId) throws Exception {
        String ctx = "|LOGIN|" + nonce + "|" + deviceId;
        byte[] key = sha256(concat(masterKey(context), ctx.getBytes(StandardCharsets.UTF_8)));
        byte[] aad = ("LOGIN:" + nonce + ":" + deviceId).getBytes(StandardCharsets.UTF_8);
        byte[] plain = aesGcmDecrypt(key, Base64.decode(sealedB64, Base64.DEFAULT), aad);
        return new String(plain, StandardCharsets.UTF_8).trim();
    }

    /**
     * Decrypts one channel's play data and parses it as a JSON object; a result that is not an
     * object throws from getAsJsonObject.
     */
    static JsonObject unsealPlayPayload(Context context, String sealedB64, String saltHex,
                                        long ts, String nonce, String deviceId, int channelId) throws Exception {
        byte[] master = masterKey(context);
        byte[] salt = fromHex(saltHex);
        String ctx = "|PLAY|" + nonce + "|" + deviceId + "|" + channelId;
        byte[] ctxBytes = ctx.getBytes(StandardCharsets.UTF_8);

        // Same byte layout as the vault key, but with a PLAY context that binds nonce, device id and
        // channel id.
        byte[] ikm = new byte[master.length + 1 + salt.length + ctxBytes.length];
        int p = 0;
        System.arraycopy(master, 0, ikm, p, master.length); p += master.length;
        ikm[p++] = '|';
        System.arraycopy(salt, 0, ikm, p, salt.length); p += salt.length;
        System.arraycopy(ctxBytes, 0, ikm, p, ctxBytes.length);

        byte[] key = sha256(ikm);
        // ts is bound only here in the AAD and the device id only in the key, so both must match the
        // server's values.
        byte[] aad = ("PLAY:" + ts + ":" + nonce + ":" + channelId).getBytes(StandardCharsets.UTF_8);
        byte[] plaintext = aesGcmDecrypt(key, Base64.decode(sealedB64, Base64.DEFAULT), aad);
        String json = new String(plaintext, StandardCharsets.UTF_8);
        return JsonParser.parseString(json).getAsJsonObject();
    }

    /**
     * The output is a 12-byte random IV followed by the ciphertext with its 16-byte tag appended,
     * which is the envelope aesGcmDecrypt expects. A fresh IV per call matters, because reusing an
     * IV under the same GCM key breaks its confidentiality and integrity.
     */
    private static byte[] aesGcmEncrypt(byte[] key, byte[] plaintext, byte[] aad) throws Exception {
        byte[] iv = new byte[12];
        RNG.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        GCMParameterSpec spec = new GCMParameterSpec(128, iv);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), spec);
        if (aad != null && aad.length > 0) cipher.updateAAD(aad);
        byte[] cipherText = cipher.doFinal(plaintext);

        byte[] out = new byte[iv.length + cipherText.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(cipherText, 0, out, iv.length, cipherText.length);
        return out;
    }

    /**
     * Rejects envelopes shorter than IV plus tag (28 bytes) up front. Otherwise it takes the IV
     * from the first 12 bytes and decrypts the rest, and doFinal throws when the tag does not
     * match the key and AAD.
     */
    private static byte[] aesGcmDecrypt(byte[] key, byte[] envelope, byte[] aad) throws Exception {
        if (envelope == null || envelope.length < 12 + 16) throw new IllegalArgumentException("Invalid sealed envelope");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        GCMParameterSpec spec = new GCMParameterSpec(128, envelope, 0, 12);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), spec);
        if (aad != null && aad.length > 0) cipher.updateAAD(aad);
        return cipher.doFinal(envelope, 12, envelope.length - 12);
    }

    /**
     * Checked exceptions are wrapped as unchecked so callers need no throws clause.
     */
    private static byte[] sha256(byte[] input) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return md.digest(input);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same wrapping as sha256, so key and algorithm errors surface as RuntimeException.
     */
    private static byte[] hmacSha256Raw(byte[] key, byte[] msg) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(msg);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns a new array with a's bytes followed by b's; neither input may be null.
     */
    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /**
     * Emits two lowercase characters per byte; masking with 0xFF keeps negative bytes from
     * indexing out of range, e.g. byte -1 becomes 255 and then "ff".
     */
    private static String toHex(byte[] bytes) {
        char[] hex = "0123456789abcdef".toCharArray();
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            chars[i * 2] = hex[v >>> 4];
            chars[i * 2 + 1] = hex[v & 0x0F];
        }
        return new String(chars);
    }

    /**
     * Accepts hex in either case, two characters per byte; an odd length or a non-hex character
     * throws IllegalArgumentException. Example: "0aFf" gives {0x0A, 0xFF}.
     */
    private static byte[] fromHex(String hex) {
        int len = hex.length();
        if ((len & 1) != 0) throw new IllegalArgumentException("Invalid hex");
        byte[] out = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            int hi = Character.digit(hex.charAt(i), 16);
            int lo = Character.digit(hex.charAt(i + 1), 16);
            if (hi < 0 || lo < 0) throw new IllegalArgumentException("Invalid hex digit");
            out[i / 2] = (byte) ((hi << 4) + lo);
        }
        return out;
    }
}
