/*
 * Plays an ad video on a TextureView inside a black full-size container, with an optional render
 * view stacked above it that receives state changes and progress. prepare or prepareWithLimits
 * stores the ad and calls loadWithTimeout, which picks a timeout for the current attempt and hands
 * the URL to the MediaPlayerController; the surface callback binds the texture once it exists. The
 * int state is changed by pause, resume, the surface callback, loadWithTimeout and updateProgress.
 * Each change made there goes through notifyState, which starts a one-second progress scheduler on
 * 4, stops it on -1, 5 and 11, and posts the new state to the render view. After release, pause,
 * resume and loadWithTimeout return early because the player is null.
 */
package com.norvabex.sspsdk.player;

import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.norvabex.sspsdk.core.player.view.VideoTextureView;
import com.norvabex.sspsdk.constant.AdEvent;
import com.norvabex.sspsdk.core.ad.AdOrder;
import com.norvabex.sspsdk.thread.ThreadManager;
import com.norvabex.sspsdk.util.Logger;
import com.norvabex.sspsdk.ssp.callback.AdCallback;
import com.norvabex.sspsdk.tracking.AdEventReporter;

import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class PlayerView extends FrameLayout implements AdPlayer,
        TextureView.SurfaceTextureListener {
    private final Context context;
    AdOrder adData;
    /**
     * Volatile so a write made on the scheduler thread, as updateProgress can do, is seen by reads
     * on other threads.
     */
    volatile int state = 0;
    int retryCount;
    VideoRenderer contentView;
    /**
     * Timeout in milliseconds for each load attempt, indexed by retryCount; attempts past its end
     * use 12000.
     */
    private int[] timeouts;
    private ScheduledExecutorService scheduler;
    private String sessionId;
    private AdCallback adCallback;
    /**
     * isFinished compares this with 31; release puts it back to 30.
     */
    private int stage = 30;
    private SurfaceTexture surfaceTexture;
    private TimerTask progressTask;
    private Surface surface;
    final VideoTextureView textureView;
    MediaPlayerController player;
    final AtomicBoolean surfaceReady = new AtomicBoolean(false);
    private final FrameLayout container;
    final AtomicBoolean paused = new AtomicBoolean(false);
    private int currentPosition = 0;
    private int totalDuration = 0;
    /**
     * Milliseconds of play allowed; updateProgress reports limit minus position as the remainder,
     * and Integer.MAX_VALUE is passed through unchanged.
     */
    private int limit = 0;
    int playLimit = 0;
    /**
     * Milliseconds counted by updateProgress while state is 9, checked against playLimit.
     */
    private int elapsed = 0;
    /**
     * Guards scheduler and progressTask, which notifyState and cancelTimers both replace.
     */
    private final Object lock = new Object();
    /**
     * Field initializers run before the constructor body, so this is already set when the
     * constructor passes it to the MediaPlayerController.
     */
    private PlaybackCallback playerListener = new PlayerCallbackImpl(this);

    /** Where this view's MediaPlayerController reports its player's events. */
    static class PlayerCallbackImpl implements PlaybackCallback {
        final PlayerView playerView;

        PlayerCallbackImpl(PlayerView playerView) {
            this.playerView = playerView;
        }
    }

    @Override
    public AdOrder getAdData() {
        return adData;
    }

    @Override
    public int getCurrentPosition() {
        return currentPosition;
    }

    @Override
    public int getPlayedTime() {
        if (player != null) {
            // Adds the player's reported duration to the milliseconds counted in state 9; gives 0
            // once release has dropped the player.
            return elapsed + player.getDuration();
        }
        return 0;
    }

    @Override
    public AdCallback getAdCallback() {
        return adCallback;
    }

    @Override
    public int getLimit() {
        return limit;
    }

    @Override
    public int getTotalDuration() {
        return totalDuration;
    }

    @Override
    public boolean isSuspended() {
        return state == 7;
    }

    @Override
    public boolean isResuming() {
        return state == 6;
    }

    @Override
    public boolean isFinished() {
        return stage == 31;
    }

    /**
     * Shuts the scheduler down and drops both references, so the next start in notifyState builds
     * a fresh task and thread pool.
     */
    protected void cancelTimers() {
        synchronized (lock) {
            adData.getSlotId();
            if (scheduler != null) {
                scheduler.shutdownNow();
                scheduler = null;
            }
            if (progressTask != null) {
                progressTask.cancel();
                progressTask = null;
            }
        }
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        try {
            if (player != null) {
                // The controller takes one level, and leftVolume is the one passed.
                player.setVolume(leftVolume);
            }
        } catch (Exception e) {
            Logger.e("ssp_player", adData.getSlotId() + "", e);
        }
    }

    protected void notifyState(final int newState) {
        adData.getSlotId();
        if (newState == -1 || newState == 11) {
            cancelTimers();
        } else if (newState == 4) {
            cancelTimers();
            synchronized (lock) {
                adData.getSlotId();
                if (progressTask == null) {
                    progressTask = new ProgressTask(this);
                }
                if (scheduler == null) {
                    scheduler = Executors.newScheduledThreadPool(1);
                }

                scheduler.scheduleAtFixedRate(progressTask, 0, 1, TimeUnit.SECONDS);
            }
        } else if (newState == 5) {
            cancelTimers();
        }

        // Callers may be on any thread, so the render view is updated through the ThreadManager
        // post.
        ThreadManager.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (contentView != null) {
                    contentView.onStateChanged(newState);
                }
            }
        });
    }

    @Override
    public void seekTo(long playerPosition) {
        try {
            if (player != null) {
                player.seekTo(playerPosition);
            }
        } catch (Exception e) {
            Logger.e("ssp_player", adData.getSlotId() + "", e);
        }
    }

    @Override
    public void setRenderView(VideoRenderer renderView) {
        try {
            // The old render view is reset and detached before the new one is attached; it is
            // added after the texture view, which sits at index 0, so it draws on top.
            if (contentView != renderView) {
                if (contentView != null) {
                    contentView.reset();
                    container.removeView(contentView);
                }
                contentView = renderView;
                contentView.reset();
                contentView.attach(this);
                final FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                container.addView(contentView, contentParams);
            } else {
                contentView.reset();
            }
        } catch (Exception e) {
            adData.getSlotId();
        }
    }

    @Override
    public void prepare(@NonNull final AdOrder ad) {
        try {
            this.adData = ad;
            this.timeouts = ad.getVideoPlayerTimeouts();
            // Clearing elapsed and retryCount makes each new ad start from its first timeout and
            // its own clock.
            elapsed = 0;
            retryCount = 0;
            loadWithTimeout();
        } catch (Exception e) {
            adData.getSlotId();
        }
    }

    @Override
    public void prepareWithLimits(@NonNull final AdOrder ad, int totalDuration, int limit) {
        this.totalDuration = totalDuration;
        this.limit = limit;
        this.playLimit = ad.getGuideShowDuration();
        prepare(ad);
    }

    @Override
    public void setAdCallback(@NonNull AdCallback callback) {
        this.adCallback = callback;
    }

    /**
     * True while timeouts has an entry for retryCount, or on the second attempt after an HTTP
     * error. With two timeouts, counts 0 and 1 pass and 2 fails unless the second branch matches.
     */
    static boolean isRetryable(PlayerView videoPlayer, int retryCount,
                               AdEvent err) {
        return (videoPlayer.timeouts != null && videoPlayer.timeouts.length > retryCount)
                || (retryCount == 1 && AdEvent.AD_EVENT_FAILURE_HTTP_ERROR.equals(err));
    }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, null);
        this.context = context;
        player = new MediaPlayerController(playerListener);

        container = new FrameLayout(context);
        container.setBackgroundColor(Color.BLACK);
        this.addView(container, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        textureView = new VideoTextureView(context);
        textureView.setSurfaceTextureListener(this);
        // Index 0 keeps the texture view beneath any render view that setRenderView adds later.
        container.addView(textureView, 0, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public boolean isLoading() {
        return state == 9;
    }

    public boolean isEnded() {
        return state == 11;
    }

    public boolean isHalted() {
        return state == 10;
    }

    public boolean isIdle() {
        return state == 0;
    }

    public boolean isPausedState() {
        return state == 5;
    }

    private void openPlayer() {
        try {
            // Nothing can be bound until the texture view has delivered its texture;
            // onSurfaceTextureAvailable calls back in here then.
            if (surfaceTexture == null) {
                return;
            }
            container.setKeepScreenOn(true);
            // One Surface is made for the stored texture and reused on later calls, as resume does
            // after -1.
            if (surface == null) {
                surface = new Surface(surfaceTexture);
            }

            if (player != null) {
                player.setSurface(surface);
                surfaceReady.set(true);
            }

        } catch (Exception e) {
            Logger.e("ssp_player", sessionId + ", open player error:", e);
        }
    }

    final void loadWithTimeout() {
        if (player == null) {
            adData.getSlotId();
            return;
        }
        // With timeouts {5000, 8000}: the first call uses 5000 ms, the play URL and reports
        // loading; the second uses 8000 ms and the playable URL; a third falls back to 12000 ms.
        if (retryCount == 0) {
            sessionId = adData.getPlayUrl();
            AdEventReporter.getInstance().reportCreativeEvent(adData, AdEvent.AD_EVENT_LOADING, null);
        } else {
            sessionId = adData.getPlayableUrl();
        }
        int timeoutMillis;
        if (timeouts != null && timeouts.length > retryCount) {
            timeoutMillis = timeouts[retryCount];
        } else {
            timeoutMillis = 12000;
        }

        // Counted before the source is set, so retryCount holds the number of attempts made when
        // isRetryable is asked.
        retryCount++;

        player.setTimeout(timeoutMillis);
        // Loading is announced before the source goes to the player thread, whose prepared
        // callback may otherwise come first and be overwritten.
        state = 1;
        notifyState(1);
        player.setDataSource(adData.getSlotId(), sessionId);
    }

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
		adData.getSlotId();
		// The first texture is kept; a later one is replaced by the kept texture so the existing
		// Surface bound to the player stays valid.
		if (surfaceTexture == null) {
			surfaceTexture = st;
			openPlayer();
		} else {
			textureView.setSurfaceTexture(surfaceTexture);
		}
		// Only state 2 moves on, to 3, and only 3 and -1 are announced; any other state returns
		// without notifying.
		if (state == 2) {
			state = 3;
		} else if (state != -1) {
			return;
		}
		notifyState(state);
	}
	

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		// Returning false keeps the texture alive for reattachment; true, which lets the view
		// release it, comes only after release has nulled it.
		return surfaceTexture == null;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}

	public boolean isPlaying() {
		return state == 4;
	}

	public boolean isPreparing() {
		return state == 2;
	}
	
	public void pause() {
		if (player == null) {
			return;
		}
		try {
			adData.getSlotId();
			// States 6 and 7 pair like 4 and 5; state 9 only moves to 10, with no player call,
			// which stops updateProgress counting it.
			if (state == 4 || state == 1 || state == 3) {
				player.pause();
				state = 5;
				notifyState(5);
			} else if (state == 6) {
				player.pause();
				state = 7;
				notifyState(7);
			} else if (state == 9) {
				state = 10;
				notifyState(10);
			}
		} catch (Exception e) {
			adData.getSlotId();
		}
	}

	public void release() {
		// Timers stop before the player goes so no progress tick reads a released player.
		cancelTimers();
		stage = 30;
		try {
			if (player != null) {
				player.release();
				player = null;
			}

			if (container != null) {
				container.removeView(textureView);
			}

			// Nulling surfaceTexture here also makes onSurfaceTextureDestroyed allow the view to
			// free its texture.
			if (surface != null) {
				surface.release();
				surface = null;
			}
			if (surfaceTexture != null) {
				surfaceTexture.release();
				surfaceTexture = null;
			}
			state = 0;

		} catch (Throwable e) {
			Logger.e("ssp_sdk", "releasePlayer", e);
		}
		// Outside the try so the render view is released even if an earlier step threw.
		if (contentView != null) {
			contentView.release();
		}
	}

    @Override
    public void setBackgroundColor(@ColorInt int color) {
        container.setBackgroundColor(color);
    }

    @Override
	public void reset() {
		try {
			// State is left as it is; only position, the paused flag and the player are cleared.
			currentPosition = 0;
			paused.set(false);
			if (player != null) {
				player.reset();
			}
		} catch (Exception e) {
			Logger.e("ssp_player", adData.getSlotId() + "", e);
		}
	}

	public void resume() {
		if (player == null) {
			return;
		}
		try {
			adData.getSlotId();
			// Restarts without changing state, but still announces 1 to the render view.
			if (state == 1) {
				player.start();
				state = 1;
				notifyState(1);
			} else if (state == 5) {
				player.start();
				state = 4;
				notifyState(4);
			} else if (state == 7) {
				player.start();
				state = 6;
				notifyState(6);
			} else if (state == 10) {
				state = 9;
				notifyState(9);
			} else if (state == 3) {
				// This branch calls notifyState, so the render view is told about the move to 4
				// here.
				player.start();
				state = 4;
				notifyState(4);
			} else if (state == 8 || state == 11) {
				// State is left as it is here; only the player is stopped and prepared again.
				player.stop();
				player.prepare();
			} else if (state == -1) {
				// Reloads the same sessionId without raising retryCount or reporting a loading
				// event.
				player.reset();
				openPlayer();
				player.setDataSource(adData.getSlotId(), sessionId);
			} else {
				adData.getSlotId();
			}
		} catch (Exception e) {
		}
	}
   
	protected void updateProgress() {
		try {
			int pos = 0;
			// In state 4 the position comes from the player; in state 9 each tick adds 1000 ms,
			// and with playLimit 5000 the fifth tick sets 11 and skips the progress update.
			if (state == 4) {
				if (player != null) {
					pos = player.getCurrentPosition();
				}
				currentPosition = pos;
			} else if (state == 9) {
				elapsed += 1000;
				if (playLimit <= elapsed) {
					state = 11;
					notifyState(11);
					return;
				}
				currentPosition = currentPosition + 1000;
				pos = currentPosition;
			} else {
				return;
			}

			// A totalDuration of 0 is treated as 1 to avoid dividing by zero. With pos 7500,
			// totalDuration 15000 and limit 30000, bar is 50 and the remainder is 22500.
			int duration = totalDuration == 0 ? 1 : totalDuration;
			int bar = 100 * pos / duration;
            contentView.updateProgress(bar, pos, totalDuration, limit == Integer.MAX_VALUE ? Integer.MAX_VALUE : (limit - pos));
		} catch (Exception e) {
			adData.getSlotId();
		}
	}
}
