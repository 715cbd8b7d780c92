/*
 * Round-trip tests for QrCodeEncoder.createQrBitmap: a bitmap it draws is read back with ZXing and
 * must give the same text, with or without a centred logo, while empty or null text gives no
 * bitmap.
 */
package qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrCodeEncoderTest {

    /**
     * Copies the bitmap's ARGB pixels into one array of row width w and lets ZXing binarise and
     * decode them; if no code is found it throws and the test fails.
     */
    static String decode(Bitmap bitmap) throws Exception {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
    }

    @Test
    public void encodesTextThatDecodesBack() throws Exception {
        assertEquals("https://m.example/扫码", decode(QrCodeEncoder.createQrBitmap("https://m.example/扫码", 300, 300, null)));
    }

    @Test
    public void encodesWithCentredLogoStillReadable() throws Exception {
        Bitmap logo = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.RED);
        Bitmap qr = QrCodeEncoder.createQrBitmap("game-4399", 300, 300, logo);
        // the logo, scaled to a fifth of the code, sits in the centre
        assertEquals(Color.RED, qr.getPixel(150, 150));
        assertEquals("game-4399", decode(qr));
    }

    @Test
    public void emptyTextGivesNoBitmap() {
        assertNull(QrCodeEncoder.createQrBitmap("", 300, 300, null));
        assertNull(QrCodeEncoder.createQrBitmap(null, 300, 300, null));
    }
}
