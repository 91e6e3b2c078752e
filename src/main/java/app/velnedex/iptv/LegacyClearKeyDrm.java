/*
 * Wraps a framework DRM object for the ClearKey scheme on platform versions before O_MR1 and
 * passes almost every call straight to the wrapped instance. The provider decides for each UUID
 * whether to wrap, so in all other cases callers get the plain framework object. Only two
 * behaviours differ. The secure-decoder query is answered by opening a short-lived MediaCrypto
 * from the wrapped object's crypto config. Registered listeners are rewrapped so that each
 * callback names this wrapper, not the inner object, as its source.
 */
package app.velnedex.iptv;

import android.media.DeniedByServerException;
import android.media.MediaCrypto;
import android.media.MediaCryptoException;
import android.media.MediaDrmException;
import android.media.NotProvisionedException;
import android.os.Build;
import android.os.PersistableBundle;

import androidx.media3.common.C;
import androidx.media3.common.DrmInitData;
import androidx.media3.decoder.CryptoConfig;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.FrameworkCryptoConfig;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class LegacyClearKeyDrm implements ExoMediaDrm {
    /**
     * The default framework instance is always acquired first, and it is wrapped only when all
     * three conditions hold. For example, API 26 with the ClearKey UUID is wrapped, while API 27
     * or any other scheme returns the acquired object unchanged.
     */
    static final ExoMediaDrm.Provider PROVIDER = uuid -> {
        ExoMediaDrm drm = FrameworkMediaDrm.DEFAULT_PROVIDER.acquireExoMediaDrm(uuid);
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1 && C.CLEARKEY_UUID.equals(uuid) && drm instanceof FrameworkMediaDrm
                ? new LegacyClearKeyDrm(drm)
                : drm;
    };

    /**
     * The instance every call is forwarded to; the provider only ever passes a FrameworkMediaDrm
     * here.
     */
    private final ExoMediaDrm delegate;
    private LegacyClearKeyDrm(ExoMediaDrm delegate) { this.delegate = delegate; }

    @Override
    public boolean requiresSecureDecoder(byte[] sessionId, String mimeType) {
        // Declared outside the try so the finally block can release it whether the query returns
        // or throws.
        MediaCrypto crypto = null;
        try {
            // The cast relies on the provider wrapping only FrameworkMediaDrm instances; a failed
            // cast is a RuntimeException and lands in the catch below.
            FrameworkCryptoConfig config = (FrameworkCryptoConfig) delegate.createCryptoConfig(sessionId);
            crypto = new MediaCrypto(config.uuid, config.sessionId);
            return crypto.requiresSecureDecoderComponent(mimeType);
        } catch (MediaCryptoException | RuntimeException e) {
            // Any failure to build or query the crypto object answers true, so a secure decoder is
            // reported as required rather than assumed unnecessary.
            return true;
        } finally {
            // Releases the temporary crypto object on every path, since a fresh one is created for
            // each query.
            if (crypto != null) crypto.release();
        }
    }

    @Override
    public void setOnEventListener(ExoMediaDrm.OnEventListener listener) {
        // A null listener is forwarded as null to clear the inner registration. Otherwise the
        // adapter drops the inner DRM argument and passes this wrapper, so listeners see the
        // object they registered on; the two setters below follow the same rule.
        delegate.setOnEventListener(listener == null ? null :
                (media, session, event, extra, data) -> listener.onEvent(this, session, event, extra, data));
    }

    @Override
    public void setOnKeyStatusChangeListener(ExoMediaDrm.OnKeyStatusChangeListener listener) {
        delegate.setOnKeyStatusChangeListener(listener == null ? null :
                (media, session, keyInfo, usable) -> listener.onKeyStatusChange(this, session, keyInfo, usable));
    }

    @Override
    public void setOnExpirationUpdateListener(ExoMediaDrm.OnExpirationUpdateListener listener) {
        delegate.setOnExpirationUpdateListener(listener == null ? null :
                (media, session, expiration) -> listener.onExpirationUpdate(this, session, expiration));
    }

    /**
     * From here on every method is a direct pass-through to the wrapped instance with no added
     * state.
     */
    @Override public byte[] openSession() throws MediaDrmException { return delegate.openSession(); }
    @Override public void closeSession(byte[] sessionId) { delegate.closeSession(sessionId); }
    @Override public void setPlayerIdForSession(byte[] sessionId, PlayerId playerId) {
        delegate.setPlayerIdForSession(sessionId, playerId);
    }
    @Override public ExoMediaDrm.KeyRequest getKeyRequest(byte[] scope, List<DrmInitData.SchemeData> schemeData,
                                                          int type, HashMap<String, String> parameters)
            throws NotProvisionedException { return delegate.getKeyRequest(scope, schemeData, type, parameters); }
    @Override public byte[] provideKeyResponse(byte[] scope, byte[] response)
            throws NotProvisionedException, DeniedByServerException { return delegate.provideKeyResponse(scope, response); }
    @Override public ExoMediaDrm.ProvisionRequest getProvisionRequest() { return delegate.getProvisionRequest(); }
    @Override public void provideProvisionResponse(byte[] response) throws DeniedByServerException {
        delegate.provideProvisionResponse(response);
    }
    @Override public Map<String, String> queryKeyStatus(byte[] sessionId) { return delegate.queryKeyStatus(sessionId); }
    @Override public void acquire() { delegate.acquire(); }
    @Override public void release() { delegate.release(); }
    @Override public void restoreKeys(byte[] sessionId, byte[] keySetId) { delegate.restoreKeys(sessionId, keySetId); }
    @Override public void removeOfflineLicense(byte[] keySetId) { delegate.removeOfflineLicense(keySetId); }
    @Override public List<byte[]> getOfflineLicenseKeySetIds() { return delegate.getOfflineLicenseKeySetIds(); }
    @Override public PersistableBundle getMetrics() { return delegate.getMetrics(); }
    @Override public String getPropertyString(String name) { return delegate.getPropertyString(name); }
    @Override public byte[] getPropertyByteArray(String name) { return delegate.getPropertyByteArray(name); }
    @Override public void setPropertyString(String name, String value) { delegate.setPropertyString(name, value); }
    @Override public void setPropertyByteArray(String name, byte[] value) { delegate.setPropertyByteArray(name, value); }
    @Override public CryptoConfig createCryptoConfig(byte[] sessionId) throws MediaCryptoException {
        return delegate.createCryptoConfig(sessionId);
    }
    @Override public int getCryptoType() { return delegate.getCryptoType(); }
}
