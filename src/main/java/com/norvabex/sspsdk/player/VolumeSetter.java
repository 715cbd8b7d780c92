/*
 * Runnable that setVolume posts to the player thread; it applies one volume to both stereo
 * channels and sends any failure to the controller's onError as what -1.
 */
package com.norvabex.sspsdk.player;

import com.norvabex.sspsdk.util.Logger2;

class VolumeSetter implements Runnable {
    final float volume;
    final MediaPlayerController player;

    VolumeSetter(MediaPlayerController player, float volume) {
        this.player = player;
        this.volume = volume;
    }

    @Override
    public void run() {
        try {
            // Any nonzero value becomes 1.0, so 0.3 plays at full volume; only exactly 0 mutes.
            float v = volume == 0f ? 0f : 1.0f;
            player.mediaPlayer.setVolume(v, v);
        } catch (Exception e) {
            Logger2.log("ssp_media", player.state + ", start: ", e);
            player.onError(player.mediaPlayer, -1, 0);
        }
    }

}
