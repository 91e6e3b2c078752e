/*
 * Player volume as one percent level from 0 to 300. Up to 100 the level is the player's own
 * volume. Above 100 the player stays at full volume and the rest is loudness gain from a
 * LoudnessEnhancer on the player's audio session, so 300 % is three times the amplitude (+9.5 dB).
 */
package app.velnedex.iptv;

import android.content.Context;
import android.media.audiofx.LoudnessEnhancer;

import androidx.media3.common.C;
import androidx.media3.exoplayer.ExoPlayer;

final class AudioBoostManager {
    private static final int MAX_LEVEL = 300;
    /** One volume key press moves the level by 10, so 30 presses span 0..300. */
    private static final int KEY_STEP = 10;

    private ExoPlayer player;
    private LoudnessEnhancer enhancer;
    /** Session the enhancer belongs to, or the session whose enhancer failed to build. */
    private int enhancerSession = C.AUDIO_SESSION_ID_UNSET;
    private int level = 100;
    /** Level restored by toggleMute; updated each time it mutes. */
    private int unmuteLevel = 100;

    /** The context is not kept; the level lives only as long as the screen. */
    AudioBoostManager(Context context) {}

    int getVolumeLevel() { return level; }

    boolean isBoosted() { return level > 100; }

    void setVolume(int percent) {
        level = Math.max(0, Math.min(MAX_LEVEL, percent));
        apply();
    }

    void stepKeyVolume(boolean up) { setVolume(level + (up ? KEY_STEP : -KEY_STEP)); }

    /** Muting from 0 is an unmute: the level goes back to the one before the last mute. */
    int toggleMute() {
        if (level > 0) {
            unmuteLevel = level;
            setVolume(0);
        } else {
            setVolume(unmuteLevel > 0 ? unmuteLevel : 100);
        }
        return level;
    }

    /**
     * Safe to call repeatedly. The enhancer is rebuilt only when the player's audio session
     * differs from the one it was built on; a session that failed once is not retried.
     */
    void attachPlayer(ExoPlayer p) {
        player = p;
        int session = p == null ? C.AUDIO_SESSION_ID_UNSET : p.getAudioSessionId();
        if (session != enhancerSession) {
            releaseEnhancer();
            enhancerSession = session;
            if (session != C.AUDIO_SESSION_ID_UNSET) {
                try {
                    enhancer = new LoudnessEnhancer(session);
                } catch (Throwable t) {
                    // Some devices lack the effect or refuse the session; volume still works.
                    enhancer = null;
                }
            }
        }
        apply();
    }

    /** Called before the player is released. The level is kept for the next player. */
    void detachPlayer() {
        releaseEnhancer();
        enhancerSession = C.AUDIO_SESSION_ID_UNSET;
        player = null;
    }

    private void apply() {
        if (player != null) {
            try { player.setVolume(Math.min(level, 100) / 100f); } catch (Exception ignored) {}
        }
        if (enhancer != null) {
            try {
                // Gain in millibels for the amplitude ratio level/100: 150 % gives 352 mB.
                int gain = level > 100 ? (int) Math.round(2000 * Math.log10(level / 100.0)) : 0;
                enhancer.setTargetGain(gain);
                enhancer.setEnabled(gain > 0);
            } catch (Exception ignored) {}
        }
    }

    private void releaseEnhancer() {
        if (enhancer == null) return;
        try { enhancer.release(); } catch (Exception ignored) {}
        enhancer = null;
    }
}
