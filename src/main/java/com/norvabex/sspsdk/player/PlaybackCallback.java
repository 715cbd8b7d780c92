package com.norvabex.sspsdk.player;

/** What a MediaPlayerController reports its player's events to (a PlayerView's). */
interface PlaybackCallback {
}
