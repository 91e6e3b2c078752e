/*
 * Builds a DRM session manager for ClearKey streams whose keys come with the channel instead of
 * from a license server. Every key request is answered locally from the parsed key set; nothing
 * goes over the network.
 */
package app.velnedex.iptv;

import androidx.media3.common.C;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.MediaDrmCallback;

import java.util.UUID;

final class ClearKeyDrmSessionManager {
    private ClearKeyDrmSessionManager() {}

    /**
     * Throws IllegalArgumentException for a malformed key. Multi-session and clear-sample settings
     * match the license-URL path in PlayerActivity.
     */
    static DefaultDrmSessionManager create(String key) {
        ClearKeySet keys = ClearKeySet.parse(key);
        MediaDrmCallback callback = new MediaDrmCallback() {
            @Override
            public Response executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) {
                throw new UnsupportedOperationException("ClearKey needs no provisioning");
            }

            @Override
            public Response executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) {
                return new Response(keys.buildJwkResponse(request.getData()));
            }
        };
        return new DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(C.CLEARKEY_UUID, LegacyClearKeyDrm.PROVIDER)
                .setMultiSession(true)
                .setPlayClearSamplesWithoutKeys(true)
                .build(callback);
    }
}
