/*
 * Hands camera preview frames to an Android Handler, one frame per arming. setHandler stores a
 * target and a message id, and the next onPreviewFrame posts the frame bytes with the preview
 * width and height as the message's two int arguments. It then drops the handler, so later frames
 * are only logged until setHandler is called again. A frame that arrives before the preview size
 * is known is also only logged.
 */
package app.camera;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Forwards a single preview frame to the registered handler.
 */
final class PreviewHandler implements Camera.PreviewCallback {

    private static final String TAG = "e";

    private final CameraConfig camera;
    private Handler handler;
    private int messageId;

    PreviewHandler(CameraConfig camera) {
        this.camera = camera;
    }

    void setHandler(Handler previewHandler, int previewMessage) {
        this.handler = previewHandler;
        this.messageId = previewMessage;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Point cameraResolution = this.camera.getPreviewSize();
        // The field is read once into a local, so the null check and the send use the same
        // handler.
        Handler thePreviewHandler = handler;
        if (cameraResolution != null && thePreviewHandler != null) {
            Message message = thePreviewHandler.obtainMessage(messageId,
                    cameraResolution.x, cameraResolution.y, data);
            message.sendToTarget();
            handler = null;
        } else {
            Log.d(TAG,
                    "Got preview callback, but no handler or resolution available");
        }
    }

}
