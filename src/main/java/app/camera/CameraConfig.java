package app.camera;

import android.graphics.Point;
import android.hardware.Camera;

/**
 * The settings of an opened camera that its preview frames are read with: their size.
 */
final class CameraConfig {
    private final Point previewSize;

    /**
     * The size is read once here; later changes to the camera's parameters are not seen.
     */
    CameraConfig(Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        this.previewSize = new Point(size.width, size.height);
    }

    Point getPreviewSize() {
        return previewSize;
    }
}
