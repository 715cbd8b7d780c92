/*
 * Handles decode requests on a looper thread. Message 1 carries a camera frame, which is rotated,
 * passed with width and height swapped to the activity's i().a and decoded. Message 5 stops the
 * handler and quits its looper. Each decode answers the activity's handler with message 3 and the
 * Result on success, or with message 2 otherwise; nothing is sent if that handler is null.
 */
package app.scan;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.yzq.zxinglibrary.android.CaptureActivity;

import java.util.Map;

public final class DecodeHandler extends Handler {
    private final CaptureActivity activity;
    /**
     * Once false, every later message is ignored.
     */
    private boolean running = true;
    private final MultiFormatReader reader = new MultiFormatReader();

    DecodeHandler(CaptureActivity captureActivity, Map<DecodeHintType, Object> map) {
        this.reader.setHints(map);
        this.activity = captureActivity;
    }

    private void decodeFrame(byte[] data, int width, int height) {
        // Rotate the frame by 90 degrees before decoding.
        byte[] rotatedData = new byte[data.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Pixel (x, y) moves to index x*height + (height-1-y), which turns the frame
                // clockwise; for width 4 and height 3, (0,0) goes to 2 and (3,2) to 9. Only the
                // first width*height bytes are written.
                rotatedData[(((height - y) - 1) + (x * height)) - 0] = data[(y * width) + x + 0];
            }
        }
        PlanarYUVLuminanceSource source = this.activity.i().a(rotatedData, height, width);
        Result result = null;
        if (source != null) {
            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
            try {
                try {
                    result = this.reader.decodeWithState(binaryBitmap);
                } finally {
                    // Resetting in finally clears the reader state whether decoding succeeds or
                    // throws.
                    this.reader.reset();
                }
            } catch (ReaderException ignored) {
            }
        }
        Handler handler = this.activity.j();
        if (result != null) {
            if (handler == null) {
                return;
            }
            Message.obtain(handler, 3, result).sendToTarget();
            return;
        }
        if (handler == null) {
            return;
        }
        Message.obtain(handler, 2).sendToTarget();
    }

    @Override
    public void handleMessage(Message message) {
        if (!this.running) {
            return;
        }
        if (message.what == 1) {
            decodeFrame((byte[]) message.obj, message.arg1, message.arg2);
        } else if (message.what == 5) {
            this.running = false;
            Looper.myLooper().quit();
        }
    }
}
