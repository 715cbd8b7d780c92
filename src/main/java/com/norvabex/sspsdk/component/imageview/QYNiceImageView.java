/*
 * Shows a picture fetched from a URL. setImageUrl records the newest URL on the view, then
 * downloads and decodes it on the background executor. The bitmap is posted back to the view's
 * thread and applied only if its URL is still the newest one.
 */
package com.norvabex.sspsdk.component.imageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.ImageView;

import com.norvabex.sspsdk.net.HttpUtils;
import com.norvabex.sspsdk.thread.ThreadManager;
import com.norvabex.sspsdk.util.Logger2;

import java.net.HttpURLConnection;

/** An image view that loads its picture from a URL. */
public class QYNiceImageView extends ImageView {
    private String url;

    public QYNiceImageView(Context context) {
        super(context);
    }

    /** Fetches off the main thread; a later URL wins over an earlier one still loading. */
    public void setImageUrl(final String imageUrl) {
        // Recorded even when empty, so an empty URL keeps any load in flight from being shown,
        // while the current image stays.
        url = imageUrl;
        if (TextUtils.isEmpty(imageUrl)) {
            return;
        }
        ThreadManager.getBackgroundExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = HttpUtils.openConnection(imageUrl, "GET", 10000, null);
                    final Bitmap bitmap = BitmapFactory.decodeStream(conn.getInputStream());
                    conn.disconnect();
                    post(new Runnable() {
                        @Override
                        public void run() {
                            // A bitmap that failed to decode (null) is dropped.
                            if (imageUrl.equals(url) && bitmap != null) {
                                setImageBitmap(bitmap);
                            }
                        }
                    });
                } catch (Exception e) {
                    // Failures are only logged, and the view keeps whatever image it had.
                    Logger2.log("ssp_image", imageUrl, e);
                }
            }
        });
    }
}
