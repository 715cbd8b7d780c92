/*
 * Sends one synthetic preview frame holding a QR code through PreviewHandler to the decode loop
 * thread. It then waits for the scan screen to finish with the code's text as its result.
 */
package app.camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.yzq.zxinglibrary.android.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.scan.DecodeLooperThread;

@RunWith(RobolectricTestRunner.class)
public class PreviewHandlerTest {

    @Test
    public void cameraFrameHoldingCodeIsDecodedForTheScanScreen() throws Exception {
        CaptureActivity screen = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(320, 240);
        camera.setParameters(parameters);

        // the frame's luminance plane: a QR code on white
        byte[] frame = new byte[320 * 240 * 3 / 2];
        // At 320 × 240 the luminance plane is the first 76,800 bytes, with chroma after it to make
        // 115,200 in all. Filling every byte with 255 makes the plane white.
        java.util.Arrays.fill(frame, (byte) 255);
        BitMatrix code = new QRCodeWriter().encode("game-4399-scan", BarcodeFormat.QR_CODE, 200, 200);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                // Dark modules become 0. The offsets put the 200 px code 60 px in from each side
                // and 20 px from the top and bottom, so module (0, 0) lands at 20 × 320 + 60 =
                // 6460.
                if (code.get(x, y)) frame[(y + 20) * 320 + x + 60] = 0;
            }
        }

        DecodeLooperThread loop = new DecodeLooperThread(screen, point -> { });
        loop.start();
        PreviewHandler preview = new PreviewHandler(new CameraConfig(camera));
        preview.setHandler(loop.getHandler(), 1);
        preview.onPreviewFrame(frame, camera);

        // Polls up to 200 times at 20 ms each, about 4 s in all, idling the main looper each time
        // so that results handed to the screen can run.
        for (int i = 0; i < 200 && !screen.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("game-4399-scan", shadowOf(screen).getResultIntent().getStringExtra("result"));
        loop.getHandler().obtainMessage(5).sendToTarget();
        loop.join(5000);
    }
}
