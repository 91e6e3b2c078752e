/*
 * Loads remote images into ImageViews through a two-level cache: a shared memory LRU of decoded
 * bitmaps keyed by URL plus requested size, and a "logos" cache directory of raw downloaded bytes
 * named by the URL's MD5. into runs on the main thread, tags the view with the cache key and hands
 * misses to a small worker pool. The workers try disk, then network, and post the result back
 * through the main Handler. The view tag is the only guard against recycled views: each stage
 * rechecks it and drops work for a rebound view. Occasional pruning keeps the disk cache bounded.
 */
package app.velnedex.iptv;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

final class ImageLoader {
    private static final int MAX_HEAP_KB = (int) (Runtime.getRuntime().maxMemory() / 1024L);
    /**
     * A tenth of the heap, clamped to 3–10 MB: a 256 MB heap gives 26214 KB, clamped to 10240.
     */
    private static final int MEM_CACHE_SIZE_KB =
            Math.min(10240, Math.max(3072, MAX_HEAP_KB / 10));
    private static final LruCache<String, Bitmap> MEM_CACHE =
            new LruCache<String, Bitmap>(MEM_CACHE_SIZE_KB) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // Entries are counted in KB to match the budget; tiny bitmaps count as 1, so
                    // every entry uses some budget.
                    return Math.max(1, bitmap.getByteCount() / 1024);
                }
            };

    /**
     * 196608 KB is 192 MB; heaps up to that get two workers, larger heaps three.
     */
    private static final int THREAD_COUNT = MAX_HEAP_KB <= 196608 ? 2 : 3;
    private static final ExecutorService WORKER =
            Executors.newFixedThreadPool(THREAD_COUNT, r -> {
                Thread t = new Thread(() -> {
                    android.os.Process.setThreadPriority(9);
                    r.run();
                }, "PlugX-Img");
                t.setDaemon(true);
                return t;
            });

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * One shared client with short timeouts. The interceptor sets User-Agent and Accept on every
     * call, replacing any earlier values.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(7, TimeUnit.SECONDS)
            .readTimeout(9, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .addInterceptor(chain -> chain.proceed(
                    chain.request().newBuilder()
                            .header("User-Agent",
                                    "Mozilla/5.0 (Linux; Android 12; TV) AppleWebKit/537.36 "
                                            + "(KHTML, like Gecko) Chrome/116.0.0.0 Safari/537.36")
                            .header("Accept", "image/webp,image/png,image/*;q=0.8")
                            .build()))
            .build();

    private ImageLoader() {
    }

    static void into(Context ctx, String url, ImageView view) {
        into(ctx, url, view, null, 128);
    }

    static void into(Context ctx, String url, ImageView view, View ph) {
        into(ctx, url, view, ph, 128);
    }

    /**
     * 280 is above 160, so card images decode in RGB_565.
     */
    static void intoCard(Context ctx, String url, ImageView view) {
        into(ctx, url, view, null, 280);
    }

    /**
     * Must run on the main thread because it touches views directly. Setting the tag first makes
     * any earlier pending load for this view stale. A blank URL hides the view and shows the
     * placeholder, and a memory hit is shown at once. Otherwise the view goes INVISIBLE, keeping
     * its layout space, while a worker loads.
     */
    static void into(Context ctx, String url, ImageView view, View ph, int reqSize) {
        if (view == null) return;
        String safe = sanitizeUrl(url);
        // Size is part of the key, so "url|128" and "url|280" cache separately.
        String cacheKey = safe + "|" + reqSize;
        view.setTag(cacheKey);

        if (safe.isEmpty()) {
            view.setImageDrawable(null);
            view.setVisibility(View.GONE);
            if (ph != null) ph.setVisibility(View.VISIBLE);
            return;
        }

        Bitmap cached = MEM_CACHE.get(cacheKey);
        if (cached != null && !cached.isRecycled()) {
            view.setImageBitmap(cached);
            view.setVisibility(View.VISIBLE);
            if (ph != null) ph.setVisibility(View.GONE);
            return;
        }

        view.setImageDrawable(null);
        view.setVisibility(View.INVISIBLE);
        if (ph != null) ph.setVisibility(View.VISIBLE);

        final Context appCtx = ctx != null ? ctx.getApplicationContext() : null;
        // Targets of 160 or less decode as ARGB_8888; larger ones use RGB_565, half the memory per
        // pixel.
        final boolean highQuality = reqSize <= 160;

        WORKER.execute(() -> {
            // The view may have been rebound while this task sat in the queue.
            if (!cacheKey.equals(view.getTag())) return;

            // Another task may have filled the cache for this key while this one waited.
            Bitmap memBmp = MEM_CACHE.get(cacheKey);
            if (memBmp != null && !memBmp.isRecycled()) {
                MAIN.post(() -> applyBitmap(view, ph, cacheKey, memBmp));
                return;
            }

            File diskFile = getDiskCacheFile(appCtx, safe);
            Bitmap decoded = null;

            // Zero-length files count as missing, and a failed decode falls through to the
            // network.
            if (diskFile != null && diskFile.isFile() && diskFile.length() > 0) {
                try (InputStream in = new FileInputStream(diskFile)) {
                    decoded = decodeSampled(in, reqSize, highQuality);
                } catch (Exception ignored) {
                }
            }

            // Skips the network when the view was rebound during the disk read.
            if (!cacheKey.equals(view.getTag())) return;

            if (decoded == null) {
                Response resp = null;
                try {
                    Request req = new Request.Builder().url(safe).build();
                    resp = CLIENT.newCall(req).execute();
                    if (resp.isSuccessful() && resp.body() != null) {
                        try (InputStream in = resp.body().byteStream();
                             ByteArrayOutputStream baos = new ByteArrayOutputStream(16 * 1024)) {
                            byte[] buf = new byte[8192];
                            int len;
                            int total = 0;
                            while ((len = in.read(buf)) != -1) {
                                // Stops reading at 2 MiB and decodes whatever was read up to that
                                // point.
                                if (total + len > 2 * 1024 * 1024) break;
                                baos.write(buf, 0, len);
                                total += len;
                            }
                            byte[] bytes = baos.toByteArray();
                            if (bytes.length > 0) {
                                // The view was rebound while downloading; drop this result.
                                if (!cacheKey.equals(view.getTag())) return;
                                decoded = decodeSampled(bytes, reqSize, highQuality);
                                // Raw bytes reach disk only when they decoded.
                                if (diskFile != null && decoded != null) {
                                    // Writing a .tmp sibling, then renaming, keeps readers from
                                    // seeing a half-written file. A failed write or rename deletes
                                    // the temp, and pruning removes any .tmp left behind.
                                    File temp = new File(diskFile.getParentFile(), diskFile.getName() + ".tmp");
                                    try (FileOutputStream out = new FileOutputStream(temp)) {
                                        out.write(bytes);
                                    } catch (Exception ignored) {
                                        temp.delete();
                                    }
                                    if (!temp.renameTo(diskFile)) temp.delete();
                                    schedulePruneIfNeeded(appCtx);
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {
                } finally {
                    if (resp != null) {
                        try {
                            resp.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }

            // Failures are not cached, so the next bind retries.
            if (decoded != null && !decoded.isRecycled()) {
                MEM_CACHE.put(cacheKey, decoded);
            }

            Bitmap finalDecoded = decoded;
            // Posted even when null so applyBitmap can hide the view and show the placeholder.
            MAIN.post(() -> applyBitmap(view, ph, cacheKey, finalDecoded));
        });
    }

    /**
     * The tag check drops results for rebound views. A null or recycled bitmap sets the view GONE
     * and reveals the placeholder.
     */
    private static void applyBitmap(ImageView view, View ph, String key, Bitmap bitmap) {
        if (!key.equals(view.getTag())) return;
        if (bitmap != null && !bitmap.isRecycled()) {
            view.setImageBitmap(bitmap);
            view.setVisibility(View.VISIBLE);
            if (ph != null) ph.setVisibility(View.GONE);
        } else {
            view.setImageDrawable(null);
            view.setVisibility(View.GONE);
            if (ph != null) ph.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Null or blank gives "". Protocol-relative URLs get "https:". Other URLs without an http(s)
     * scheme lose their leading slashes and go under a fixed base address. Spaces become %20 and
     * nothing else is escaped.
     */
    private static String sanitizeUrl(String url) {
        if (url == null) return "";
        String u = url.trim();
        if (u.isEmpty()) return "";
        if (u.startsWith("//")) u = "https:" + u;
        else if (!u.startsWith("http://") && !u.startsWith("https://")) {
            String rel = u.replaceFirst("^/+", "");
            u = "https://cdn.example/live/" + rel;
        }
        return u.replace(" ", "%20");
    }

    /**
     * The name is the hex MD5 of the sanitized URL plus ".img", 32 + 4 = 36 characters, matching
     * the builder capacity. One file serves all sizes because it holds undecoded bytes. Without a
     * context, or on any failure, it returns null and disk caching is skipped for that load.
     */
    private static File getDiskCacheFile(Context ctx, String url) {
        if (ctx == null) return null;
        try {
            File dir = new File(ctx.getCacheDir(), "logos");
            if (!dir.exists()) dir.mkdirs();
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(36);
            for (byte b : digest) sb.append(String.format("%02x", b & 0xff));
            return new File(dir, sb.append(".img").toString());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Buffers the whole stream because the byte-array decoder reads the data twice.
     */
    private static Bitmap decodeSampled(InputStream stream, int reqSize, boolean highQuality) {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream(16 * 1024)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = stream.read(buf)) != -1) {
                baos.write(buf, 0, len);
            }
            return decodeSampled(baos.toByteArray(), reqSize, highQuality);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The first pass reads only the dimensions. The sample size doubles while halving still leaves
     * either side at or above the target. For 1000x500 at 128: 500 and 250 pass, 125 and 62 fail,
     * so sample is 4 and the bitmap is 250x125.
     */
    private static Bitmap decodeSampled(byte[] data, int reqSize, boolean highQuality) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            // Non-image data leaves the bounds non-positive, so the method returns null.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;

            int target = reqSize > 0 ? reqSize : 128;
            int sample = 1;
            while (bounds.outWidth / (sample * 2) >= target
                    || bounds.outHeight / (sample * 2) >= target) {
                sample *= 2;
            }

            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inSampleSize = sample;
            opt.inPreferredConfig = highQuality ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
            opt.inDither = true;
            return BitmapFactory.decodeByteArray(data, 0, data.length, opt);
        } catch (OutOfMemoryError e) {
            clearMemoryCache();
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Time of the last queued prune, shared by all workers.
     */
    private static volatile long lastPruneTime = 0L;

    private static void schedulePruneIfNeeded(Context ctx) {
        long now = System.currentTimeMillis();
        // Queues at most one prune per ten minutes; the time is stamped before queueing.
        if (now - lastPruneTime < 600_000L) return;
        lastPruneTime = now;
        WORKER.execute(() -> pruneDiskCache(ctx));
    }

    /**
     * Deletes .tmp leftovers and files last modified over seven days ago, and sums the size of the
     * rest. Above 25 MiB, it deletes the oldest files first until the total is 16 MiB or less,
     * which leaves headroom before the next prune.
     */
    static void pruneDiskCache(Context ctx) {
        if (ctx == null) return;
        try {
            File dir = new File(ctx.getCacheDir(), "logos");
            if (!dir.exists() || !dir.isDirectory()) return;
            File[] files = dir.listFiles();
            if (files == null || files.length == 0) return;

            long now = System.currentTimeMillis();
            long total = 0L;
            for (File file : files) {
                long age = now - file.lastModified();
                boolean stale = age > 7L * 24L * 60L * 60_000L || file.getName().endsWith(".tmp");
                if (stale) {
                    file.delete();
                } else {
                    total += file.length();
                }
            }

            if (total <= 25L * 1024L * 1024L) return;
            Arrays.sort(files, Comparator.comparingLong(File::lastModified));
            for (File file : files) {
                // Files deleted as stale in the first pass are skipped so their size is not
                // subtracted twice.
                if (!file.exists()) continue;
                total -= file.length();
                file.delete();
                if (total <= 16L * 1024L * 1024L) break;
            }
        } catch (Exception ignored) {
        }
    }

    static void trimMemory(int level) {
        // Critical levels and above drop the whole cache; lower levels halve it.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) MEM_CACHE.evictAll();
        else MEM_CACHE.trimToSize(MEM_CACHE.maxSize() / 2);
    }

    static void clearMemoryCache() {
        MEM_CACHE.evictAll();
    }

    /**
     * Memory is cleared at once; disk deletion is queued on the worker pool and runs later.
     */
    static void clearAllCache(Context ctx) {
        clearMemoryCache();
        if (ctx == null) return;
        WORKER.execute(() -> {
            try {
                File dir = new File(ctx.getCacheDir(), "logos");
                if (dir.exists() && dir.isDirectory()) {
                    File[] files = dir.listFiles();
                    if (files != null) for (File f : files) f.delete();
                }
            } catch (Exception ignored) {
            }
        });
    }
}
