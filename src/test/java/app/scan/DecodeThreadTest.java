/*
 * Writes bitmaps to PNG files in a temporary folder and runs DecodeThread on each path. It checks
 * that QR images of two sizes decode to their text, and that a blank image or a missing file
 * reports failure.
 */
package app.scan;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.Result;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import qrcode.QrCodeEncoder;

/**
 * Native graphics mode makes Bitmap hold real pixels, which the QR bitmaps and getPixels need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DecodeThreadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Returns what the listener recorded, or null if the thread is still running after 10 s. The
     * join also makes the decode thread's write visible here.
     */
    private String decode(String path) throws Exception {
        final String[] outcome = new String[1];
        DecodeThread thread = new DecodeThread(path, new DecodeListener() {
            @Override
            public void onDecodeFailed() {
                outcome[0] = "failed";
            }

            @Override
            public void onDecoded(Result result) {
                outcome[0] = result.getText();
            }
        });
        thread.start();
        thread.join(10000);
        return outcome[0];
    }

    private String saved(Bitmap image) throws Exception {
        int w = image.getWidth(), h = image.getHeight();
        int[] pixels = new int[w * h];
        image.getPixels(pixels, 0, w, 0, 0, w, h);
        // The ARGB ints copy straight into an ARGB BufferedImage with a row stride of w, so
        // ImageIO writes the same pixels as a PNG.
        BufferedImage png = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        png.setRGB(0, 0, w, h, pixels, 0, w);
        File file = folder.newFile();
        ImageIO.write(png, "png", file);
        return file.getPath();
    }

    @Test
    public void decodesQrImageFileToItsText() throws Exception {
        // under 800 px the image is read whole; from 800 px it is read downsampled
        String text = "https://m.example/扫一扫?id=42";
        assertEquals(text, decode(saved(QrCodeEncoder.createQrBitmap(text, 390, 390, null))));
        assertEquals(text, decode(saved(QrCodeEncoder.createQrBitmap(text, 1000, 1000, null))));
    }

    @Test
    public void blankImageOrUnreadableFileReportsFailure() throws Exception {
        Bitmap blank = Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        assertEquals("failed", decode(saved(blank)));
        // This file is never created, so the unreadable path has to end in onDecodeFailed rather
        // than an exception.
        assertEquals("failed", decode(new File(folder.getRoot(), "none.png").getPath()));
    }
}
