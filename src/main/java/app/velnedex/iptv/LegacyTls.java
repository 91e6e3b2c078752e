/*
 * On platform versions before N, adds one certificate loaded from a raw resource to the trust of
 * an OkHttp client, while keeping the platform's default trust as the first check. A combined
 * trust manager tries the platform manager and, only for server chains the platform rejects,
 * retries against a key store holding that single certificate. Any exception during setup is
 * logged, and the builder then gets no custom socket factory.
 */
package app.velnedex.iptv;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

final class LegacyTls {
    private LegacyTls() {}

    static void addTrustedRoot(Context context, OkHttpClient.Builder builder) {
        // From N onward the method does nothing and the client keeps its default trust.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) return;
        try {
            TrustManagerFactory factory = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null key store initialises the factory from the system's default trusted
            // certificates.
            factory.init((KeyStore) null);
            X509TrustManager platform = findX509(factory.getTrustManagers());

            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            X509Certificate root;
            try (InputStream stream = context.getResources().openRawResource(R.raw.isrg_root_ye)) {
                root = (X509Certificate) certificateFactory.generateCertificate(stream);
            }

            KeyStore extraKeys = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream and null password creates an empty in-memory store, which
            // must happen before any entry can be set.
            extraKeys.load(null, null);
            extraKeys.setCertificateEntry("isrg-root-ye", root);
            TrustManagerFactory extraFactory = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            extraFactory.init(extraKeys);
            X509TrustManager extra = findX509(extraFactory.getTrustManagers());

            X509TrustManager combined = new X509TrustManager() {
                @Override public void checkClientTrusted(X509Certificate[] chain, String type)
                        throws CertificateException { platform.checkClientTrusted(chain, type); }
                @Override public void checkServerTrusted(X509Certificate[] chain, String type)
                        throws CertificateException {
                    // Client checks use the platform manager only. A server chain the platform
                    // rejects gets a second check against the single extra root, and if both fail,
                    // the caller sees that second check's exception.
                    try { platform.checkServerTrusted(chain, type); }
                    catch (CertificateException e) { extra.checkServerTrusted(chain, type); }
                }
                @Override public X509Certificate[] getAcceptedIssuers() {
                    X509Certificate[] a = platform.getAcceptedIssuers();
                    X509Certificate[] b = extra.getAcceptedIssuers();
                    // Concatenates both issuer lists with platform issuers first; for example, 150
                    // plus 1 gives 151 entries.
                    X509Certificate[] issuers = Arrays.copyOf(a, a.length + b.length);
                    System.arraycopy(b, 0, issuers, a.length, b.length);
                    return issuers;
                }
            };
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{combined}, new SecureRandom());
            // The combined manager is passed alongside the socket factory so OkHttp works with the
            // same trust the factory uses.
            builder.sslSocketFactory(sslContext.getSocketFactory(), combined);
        } catch (Exception e) {
            // Existing legacy platform trust remains a safe fallback.
            Log.w("PlugXTls", "Could not load supplemental certificate", e);
        }
    }

    private static X509TrustManager findX509(TrustManager[] managers) {
        for (TrustManager manager : managers) {
            if (manager instanceof X509TrustManager) return (X509TrustManager) manager;
        }
        // Thrown inside the caller's try, so a missing X509 manager is logged like any other setup
        // failure.
        throw new IllegalStateException("X509 trust manager is unavailable");
    }
}
