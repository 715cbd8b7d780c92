/*
 * Shows one image over the whole screen. The image address is fixed when the dialog is built, and
 * the image is loaded over the network with Volley once the dialog is created. A tap on the image
 * dismisses the dialog, and dismissing also stops the request queue that onCreate made.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;

/**
 * A page's image over the whole screen; a tap closes it. A relative image address is taken from
 * the page's.
 */
public class FullscreenImageDialog extends Dialog {
    private final String imageUrl;
    private RequestQueue queue;

    public FullscreenImageDialog(Activity activity, String pageUrl, String imageUrl) {
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        setOwnerActivity(activity);
        this.imageUrl = pageUrl == null ? imageUrl : resolve(pageUrl, imageUrl);
    }

    private static String resolve(String pageUrl, String imageUrl) {
        try {
            return new java.net.URL(new java.net.URL(pageUrl), imageUrl).toString();
        } catch (java.net.MalformedURLException e) {
            // If either address can't be parsed, the image address is used as given.
            return imageUrl;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ImageView image = new ImageView(getContext());
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setContentView(image);
        // Each dialog gets its own queue, built on the application context; dismiss stops it.
        queue = Volley.newRequestQueue(getContext().getApplicationContext());
        // A max width and height of 0 keep the bitmap at its full decoded size. The error listener
        // is null, so a failed load leaves the view empty.
        queue.add(new ImageRequest(imageUrl, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                image.setImageBitmap(bitmap);
            }
        }, 0, 0, ImageView.ScaleType.FIT_CENTER, Bitmap.Config.ARGB_8888, null));
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The queue is still null if the dialog is dismissed before onCreate has run.
        if (queue != null) {
            queue.stop();
        }
    }
}
