/*
 * Runs a looper thread that owns the DecodeHandler. The hints are built in the constructor, and
 * getHandler blocks until run has created the handler.
 */
package app.scan;

import android.os.Handler;
import android.os.Looper;

import com.google.zxing.DecodeHintType;
import com.google.zxing.ResultPointCallback;
import com.yzq.zxinglibrary.android.CaptureActivity;

import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

public final class DecodeLooperThread extends Thread {
    private Handler handler;
    private final Hashtable hints;
    private final CaptureActivity activity;
    private final CountDownLatch latch;

    public DecodeLooperThread(CaptureActivity captureActivity, ResultPointCallback resultPointCallback) {
        this.activity = captureActivity;
        this.latch = new CountDownLatch(1);
        this.hints = new Hashtable();
        Vector vector = new Vector();
        // Optional formats are added only when captureActivity.p.d() returns true; extra and base
        // formats are always added.
        if (captureActivity.p.d()) {
            vector.addAll(DecodeFormats.optionalFormats);
        }
        vector.addAll(DecodeFormats.extraFormats);
        vector.addAll(DecodeFormats.baseFormats);
        this.hints.put(DecodeHintType.POSSIBLE_FORMATS, vector);
        this.hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        this.hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, resultPointCallback);
    }

    public Handler getHandler() {
        try {
            this.latch.await();
        } catch (InterruptedException ignored) {
        }
        return this.handler;
    }

    @Override
    public void run() {
        Looper.prepare();
        // The handler must be created after Looper.prepare so it binds to this thread's looper,
        // and before countDown so getHandler never sees it unset.
        this.handler = new DecodeHandler(this.activity, this.hints);
        this.latch.countDown();
        Looper.loop();
    }
}
