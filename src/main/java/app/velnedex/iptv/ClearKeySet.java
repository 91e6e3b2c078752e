/*
 * Parses ClearKey key configurations into 16-byte key ID/key pairs and serves them as a JSON Web
 * Key set. parse accepts JSON (a JWK set, an array of records, one record or a flat kid-to-key
 * object) or "kid:key" text split on commas, semicolons or line breaks. Every entry goes through
 * add, which stores both sides as unpadded base64url. buildJwkResponse answers a license challenge
 * with the requested key IDs, or with every key when none match. Any malformed input ends in the
 * same IllegalArgumentException.
 */
package app.velnedex.iptv;

import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ClearKeySet {
    /**
     * add throws once the map grows past this, so at most 1024 distinct key IDs survive.
     */
    private static final int MAX_KEYS = 1024;
    /**
     * Key ID to key, both unpadded base64url. Insertion order gives the fallback key list its
     * order, and a repeated key ID overwrites its key in place.
     */
    private final Map<String, String> pairs = new LinkedHashMap<>();
    /**
     * Raw 16-byte key IDs in first-seen order, one per distinct ID, kept in step with pairs by
     * add.
     */
    private final List<byte[]> rawKids = new ArrayList<>();

    /**
     * True only for a trimmed 0000:0000, with optional whitespace around the colon; null gives
     * false.
     */
    static boolean isPlaceholder(String value) {
        return value != null && value.trim().matches("0000\\s*:\\s*0000");
    }

    static ClearKeySet parse(String raw) {
        // Null input, or input over 262,144 characters, is rejected before any parsing.
        if (raw == null || raw.length() > 262_144) throw invalid();
        ClearKeySet set = new ClearKeySet();
        String text = raw.trim();
        try {
            if (text.startsWith("{") || text.startsWith("[")) set.readJson(JsonParser.parseString(text));
            else {
                // Limit -1 keeps empty pieces, which the check below skips; "a:b,,c:d\n" yields
                // two entries.
                for (String entry : text.split("[,;\\r\\n]+", -1)) {
                    String clean = entry.trim();
                    if (clean.isEmpty()) continue;
                    // Exactly one colon per entry; "kid:key:extra" splits into three parts and is
                    // rejected.
                    String[] pair = clean.split(":", -1);
                    if (pair.length != 2) throw invalid();
                    set.add(pair[0], pair[1]);
                }
            }
            // Input that parses but yields no pairs, such as "{}" or only delimiters, is still
            // invalid.
            if (set.pairs.isEmpty()) throw invalid();
            return set;
        } catch (RuntimeException ignored) {
            throw invalid();
        }
    }

    static String toJwk(String raw) {
        return parse(raw).buildJwkString(null);
    }

    List<byte[]> getRawKids() {
        return Collections.unmodifiableList(rawKids);
    }

    /**
     * Reads the challenge as a UTF-8 JSON object and normalizes each string in its "kids" array so
     * it can match the map keys. A challenge of two bytes or fewer, bad JSON or no kids array
     * leaves requested null, which returns every key.
     */
    byte[] buildJwkResponse(byte[] challenge) {
        List<String> requested = null;
        if (challenge != null && challenge.length > 2) {
            try {
                JsonObject request = JsonParser.parseString(
                        new String(challenge, StandardCharsets.UTF_8)
                ).getAsJsonObject();
                if (request.has("kids") && request.get("kids").isJsonArray()) {
                    JsonArray kids = request.getAsJsonArray("kids");
                    requested = new ArrayList<>(kids.size());
                    for (JsonElement kid : kids) {
                        if (kid == null || !kid.isJsonPrimitive()) continue;
                        String normalized = normalizeKidBase64Url(kid.getAsString());
                        if (normalized != null) requested.add(normalized);
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return buildJwkString(requested).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Requested IDs pick matching pairs in request order and unknown ones are skipped. If nothing
     * matches or no list was given, all pairs are emitted, so a parsed set never answers with an
     * empty keys array.
     */
    private String buildJwkString(List<String> requestedKids) {
        JsonArray keys = new JsonArray();

        if (requestedKids != null && !requestedKids.isEmpty()) {
            for (String kid : requestedKids) {
                String key = pairs.get(kid);
                if (key == null) continue;
                JsonObject jwk = new JsonObject();
                jwk.addProperty("kty", "oct");
                jwk.addProperty("kid", kid);
                jwk.addProperty("k", key);
                keys.add(jwk);
            }
        }
        if (keys.size() == 0) {
            for (Map.Entry<String, String> entry : pairs.entrySet()) {
                JsonObject jwk = new JsonObject();
                jwk.addProperty("kty", "oct");
                jwk.addProperty("kid", entry.getKey());
                jwk.addProperty("k", entry.getValue());
                keys.add(jwk);
            }
        }
        JsonObject response = new JsonObject();
        response.add("keys", keys);
        response.addProperty("type", "temporary");
        return response.toString();
    }

    /**
     * Drops padding and maps the standard alphabet to the URL-safe one: " ab+/cd== " becomes
     * "ab-_cd". Blank input yields null.
     */
    private static String normalizeKidBase64Url(String value) {
        if (value == null) return null;
        String normalized = value.trim()
                .replace("=", "")
                .replace('+', '-')
                .replace('/', '_');
        return normalized.isEmpty() ? null : normalized;
    }

    /**
     * An object with "keys" must hold an array, which is read recursively. An object with "kid" is
     * one record. Any other object is a flat map of kid to key strings. Other roots are rejected.
     */
    private void readJson(JsonElement root) {
        if (root.isJsonArray()) {
            // Each item must be an object; getAsJsonObject throws otherwise.
            for (JsonElement item : root.getAsJsonArray()) readRecord(item.getAsJsonObject());
        } else if (root.isJsonObject()) {
            JsonObject object = root.getAsJsonObject();
            if (object.has("keys")) {
                if (!object.get("keys").isJsonArray()) throw invalid();
                readJson(object.get("keys"));
            } else if (object.has("kid")) {
                readRecord(object);
            } else {
                for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                    add(entry.getKey(), string(entry.getValue()));
                }
            }
        } else {
            throw invalid();
        }
    }

    private void readRecord(JsonObject object) {
        if (object.has("kty") && !"oct".equals(string(object.get("kty")))) throw invalid();
        // Prefers "k", then "key"; if neither exists, string(null) throws.
        String keyField = object.has("k") ? "k" : "key";
        add(string(object.get("kid")), string(object.get(keyField)));
    }

    private static String string(JsonElement value) {
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) throw invalid();
        return value.getAsString();
    }

    /**
     * Hex, UUID and base64 spellings of the same ID decode to the same bytes, so they collapse to
     * one map key.
     */
    private void add(String kidText, String keyText) {
        byte[] kid = decode16(kidText);
        byte[] key = decode16(keyText);
        String kidB64 = Base64.encodeToString(kid, Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
        String keyB64 = Base64.encodeToString(key, Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);

        // Only a new key ID is appended to rawKids; a duplicate just replaces its key.
        if (!pairs.containsKey(kidB64)) rawKids.add(kid);
        pairs.put(kidB64, keyB64);
        if (pairs.size() > MAX_KEYS) throw invalid();
    }

    /**
     * Accepts an optional 0x prefix, then either the dashed 8-4-4-4-12 form, 32 hex digits, or 22
     * base64 characters with optional "==". "00112233-4455-6677-8899-aabbccddeeff" loses its
     * dashes and becomes the bytes 0x00 through 0xff.
     */
    private static byte[] decode16(String raw) {
        String value = raw.trim();
        if (value.startsWith("0x") || value.startsWith("0X")) value = value.substring(2);
        if (value.matches("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}")) {
            value = value.replace("-", "");
        }
        byte[] output;
        if (value.matches("[0-9a-fA-F]{32}")) {
            output = new byte[16];
            // The regex guarantees valid hex pairs; values above 0x7f wrap to negative bytes.
            for (int i = 0; i < output.length; i++) output[i] = (byte) Integer.parseInt(value.substring(i * 2, i * 2 + 2), 16);
        } else if (value.matches("[A-Za-z0-9_+/\\-]{22}(==)?")) {
            String base64 = value.replace('-', '+').replace('_', '/');
            output = Base64.decode(base64, Base64.DEFAULT);
        } else {
            throw invalid();
        }
        // Guards the base64 branch, whose decoded length the regex alone does not fix.
        if (output.length != 16) throw invalid();
        return output;
    }

    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("Invalid ClearKey configuration");
    }
}
