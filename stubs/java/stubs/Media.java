/*
 * Stand-in (test and local-run support only): the media the server stand-in writes itself, with no
 * files on disk: PCM 16-bit mono WAV tones for the player, small RGBA PNG images (channel logos,
 * category, playlist and card pictures, the watermark) drawn pixel by pixel and encoded by hand, and
 * the gzip XMLTV guide built around the current time from the data file's "guide" section.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Media {
    private static final Map<String, byte[]> CACHE = new ConcurrentHashMap<>();
    private static final DateTimeFormatter XMLTV = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    private Media() { }

    /** A sine tone, 16-bit little-endian mono PCM in a RIFF/WAVE container, with short fades. */
    static byte[] wav(double hz, int seconds, int rate) {
        return CACHE.computeIfAbsent("wav|" + hz + "|" + seconds + "|" + rate, k -> {
            int samples = Math.max(1, seconds) * rate, dataLen = samples * 2, fade = rate / 50;
            byte[] out = new byte[44 + dataLen];
            java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(out).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            b.put("RIFF".getBytes()).putInt(36 + dataLen).put("WAVE".getBytes());
            b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                    .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
            b.put("data".getBytes()).putInt(dataLen);
            for (int i = 0; i < samples; i++) {
                double env = Math.min(1.0, Math.min(i, samples - 1 - i) / (double) fade);
                b.putShort((short) Math.round(Math.sin(2 * Math.PI * hz * i / rate) * 9000 * env));
            }
            return out;
        });
    }

    /** A picture for an image path: logos are 128x128 badges, the watermark a translucent disc, others 480x270 banners. */
    static byte[] image(String path) {
        return CACHE.computeIfAbsent("png|" + path, k -> {
            String name = path.substring(path.lastIndexOf('/') + 1);
            float hue = ((name.hashCode() & 0x7fffffff) % 360) / 360f;
            int c1 = hsv(hue, 0.65f, 0.85f), c2 = hsv((hue + 0.12f) % 1f, 0.75f, 0.45f);
            if (name.contains("watermark")) {
                return png(160, 160, (x, y) -> {
                    double d = Math.hypot(x - 79.5, y - 79.5);
                    return d < 70 && (d < 40 || d > 55) ? 0xB4FFFFFF : 0;
                });
            }
            if (path.contains("/logos/")) {
                return png(128, 128, (x, y) -> {
                    int cx = Math.min(x, 127 - x), cy = Math.min(y, 127 - y);
                    if (cx < 18 && cy < 18 && Math.hypot(18 - cx, 18 - cy) > 18) return 0; // rounded corner
                    double d = Math.hypot(x - 63.5, y - 63.5);
                    if ((d > 30 && d < 40) || d < 12) return 0xFFFFFFFF;
                    return mix(c1, c2, (x + y) / 254.0);
                });
            }
            return png(480, 270, (x, y) -> {
                double d = Math.hypot(x - 380, y - 70);
                int base = mix(c1, c2, (x + 2 * y) / 1020.0);
                return d < 90 ? mix(base, 0xFFFFFFFF, 0.25) : base;
            });
        });
    }

    interface Pixels { int argb(int x, int y); }

    static byte[] png(int w, int h, Pixels px) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                // Byte 0 of each row is never set, so every row uses PNG filter type None. The PNG
                // standard allows this, though encoders usually pick a filter per row and compress
                // better.
                byte[] row = new byte[1 + w * 4];
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        int c = px.argb(x, y);
                        row[1 + 4 * x] = (byte) (c >> 16);
                        row[2 + 4 * x] = (byte) (c >> 8);
                        row[3 + 4 * x] = (byte) c;
                        row[4 + 4 * x] = (byte) (c >>> 24);
                    }
                    z.write(row);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(ihdr);
            d.writeInt(w); d.writeInt(h);
            d.write(new byte[]{8, 6, 0, 0, 0}); // 8 bits, RGBA, deflate, no filter method, no interlace
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(data);
        d.writeInt(data.length);
        d.write(type.getBytes());
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    private static int hsv(float h, float s, float v) {
        int i = (int) (h * 6) % 6;
        float f = h * 6 - (int) (h * 6), p = v * (1 - s), q = v * (1 - f * s), t = v * (1 - (1 - f) * s);
        float[] rgb = switch (i) {
            case 0 -> new float[]{v, t, p};
            case 1 -> new float[]{q, v, p};
            case 2 -> new float[]{p, v, t};
            case 3 -> new float[]{p, q, v};
            case 4 -> new float[]{t, p, v};
            default -> new float[]{v, p, q};
        };
        return 0xFF000000 | Math.round(rgb[0] * 255) << 16 | Math.round(rgb[1] * 255) << 8 | Math.round(rgb[2] * 255);
    }

    private static int mix(int a, int b, double t) {
        t = Math.max(0, Math.min(1, t));
        int out = 0xFF000000;
        for (int shift = 0; shift <= 16; shift += 8) {
            int ca = (a >> shift) & 255, cb = (b >> shift) & 255;
            out |= ((int) Math.round(ca + (cb - ca) * t)) << shift;
        }
        return out;
    }

    /**
     * Gzip XMLTV: a channel element (id, display-name) per guide entry and its programmes repeated in
     * order from 6 hours before the current hour to 18 hours after now. Times are "yyyyMMddHHmmss
     * +hhmm" in the entry's utc_offset (default +0000), the form the app's parser reads.
     */
    static byte[] guide(JsonObject data, long nowMs) {
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"stand-in\">\n");
        JsonArray guide = PanelServer.array(data, "guide");
        for (JsonElement e : guide) {
            JsonObject g = e.getAsJsonObject();
            x.append(" <channel id=\"").append(esc(PanelServer.str(g, "id"))).append("\"><display-name>")
                    .append(esc(PanelServer.str(g, "display_name"))).append("</display-name></channel>\n");
        }
        long hour = nowMs / 3_600_000L * 3_600_000L;
        for (JsonElement e : guide) {
            JsonObject g = e.getAsJsonObject();
            JsonArray progs = PanelServer.array(g, "programmes");
            if (progs.isEmpty()) continue;
            String off = PanelServer.str(g, "utc_offset").isEmpty() ? "+0000" : PanelServer.str(g, "utc_offset");
            ZoneOffset zone = ZoneOffset.of(off);
            long t = hour - 6 * 3_600_000L;
            for (int i = 0; t < nowMs + 18 * 3_600_000L; i++) {
                JsonObject p = progs.get(i % progs.size()).getAsJsonObject();
                long stop = t + Math.max(5, PanelServer.integer(p, "minutes", 30)) * 60_000L;
                x.append(" <programme start=\"").append(time(t, zone, off)).append("\" stop=\"").append(time(stop, zone, off))
                        .append("\" channel=\"").append(esc(PanelServer.str(g, "id"))).append("\">")
                        .append("<title>").append(esc(PanelServer.str(p, "title"))).append("</title>");
                if (!PanelServer.str(p, "desc").isEmpty()) x.append("<desc>").append(esc(PanelServer.str(p, "desc"))).append("</desc>");
                if (!PanelServer.str(p, "category").isEmpty()) x.append("<category>").append(esc(PanelServer.str(p, "category"))).append("</category>");
                x.append("</programme>\n");
                t = stop;
            }
        }
        x.append("</tv>\n");
        return Seal.gzip(Seal.utf8(x.toString()));
    }

    private static String time(long ms, ZoneOffset zone, String off) {
        return XMLTV.format(Instant.ofEpochMilli(ms).atOffset(zone)) + " " + off;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
