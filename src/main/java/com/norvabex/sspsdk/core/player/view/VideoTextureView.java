package com.norvabex.sspsdk.core.player.view;

import android.content.Context;
import android.view.TextureView;

/** The surface a video ad is drawn on. */
public class VideoTextureView extends TextureView {
    /**
     * Only the Context constructor exists, so this view cannot be inflated from an XML layout.
     */
    public VideoTextureView(Context context) {
        super(context);
    }
}
