package com.yzq.zxinglibrary.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;

/**
 * Stand-in for the scan library's capture screen (com.yzq.zxinglibrary, on no registry), with only
 * the members that app.scan's decode loop calls. It drives no camera: frames come from whoever
 * feeds the loop, and the text of a decoded frame becomes the screen's result ("result" extra).
 */
public class CaptureActivity extends Activity {
    /** The screen's options, from the starting intent. */
    public final Options p = new Options();
    private final FrameSource frames = new FrameSource();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            // 3: a frame was decoded; 2 (nothing found) waits for the next frame
            if (message.what == 3) {
                setResult(RESULT_OK, new Intent().putExtra("result", ((Result) message.obj).getText()));
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        p.decodeBarCodes = getIntent().getBooleanExtra("barCodes", true);
    }

    /** The camera side: turns preview frames into luminance sources. */
    public FrameSource i() {
        return frames;
    }

    /** The screen's handler that receives the decode loop's messages. */
    public Handler j() {
        return handler;
    }

    public static class Options {
        boolean decodeBarCodes = true;

        /** Whether one-dimensional bar codes are decoded as well as 2D codes. */
        public boolean d() {
            return decodeBarCodes;
        }
    }

    public static class FrameSource {
        /** The whole frame (its luminance plane first) as a source for the reader. */
        public PlanarYUVLuminanceSource a(byte[] data, int width, int height) {
            // Reads the whole frame; the library first crops it to the scan box.
            return new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        }
    }
}
