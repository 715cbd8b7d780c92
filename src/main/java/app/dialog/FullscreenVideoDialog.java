/*
 * Plays one video from a URL in a fullscreen dialog. onCreate builds a centred VideoView with
 * playback controls and starts playback, and the video's completion dismisses the dialog. The
 * owner can call pause and resume; both do nothing until onCreate has created the view.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

/** Plays one video over the whole screen; back or the video's end closes it. */
public class FullscreenVideoDialog extends Dialog {
    private final String url;
    private VideoView videoView;

    public FullscreenVideoDialog(Context context, String url) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.url = url;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(getContext());
        videoView = new VideoView(getContext());
        // Matching the width but wrapping the height, with CENTER gravity, keeps the video
        // vertically centred in the black frame.
        root.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);
        videoView.setMediaController(new MediaController(getContext()));
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                dismiss();
            }
        });
        // start is called right after the URI is set; VideoView begins playing once the media is
        // prepared.
        videoView.setVideoURI(Uri.parse(url));
        videoView.start();
    }

    public void pause() {
        if (videoView != null) {
            videoView.pause();
        }
    }

    public void resume() {
        if (videoView != null) {
            // resume calls start again, which continues from the paused position.
            videoView.start();
        }
    }
}
