/*
 * Encodes text as a QR bitmap of exactly width by height pixels, with an optional logo in the
 * center. The logo is scaled to fit within one fifth of each side. ZXing builds the module matrix,
 * and each pixel is then set to black or white, except inside the logo rectangle, where logo
 * pixels replace the code. Returns null for empty content or when encoding fails.
 */
package qrcode;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.Hashtable;

/** 二维码编码 */
public abstract class QrCodeEncoder {

    /**
     * 中间logo的宽高与整个大小的比例
     */
    private static final float RATIO = 5.0f;

    /**
     * 生成二维码的图片
     *
     * @param content 需要生成二维码的文字、字符串
     * @param width 二维码的宽
     * @param height 二维码的高
     * @param icon 中间插入的logo
     */
    public static Bitmap createQrBitmap(String content, int width, int height, Bitmap icon) {

        if (TextUtils.isEmpty(content)) {
            return null;
        }

        // logo 大小占二维码大小的 1/5
        int iconWidth = 0;
        int iconHeight = 0;
        // With no logo, iconWidth and iconHeight stay 0, so the logo rectangle is empty whatever
        // these centers are.
        int centerX = width / 2;
        int centerY = height / 2;

        Bitmap bitmap = null;
        if (icon != null) {
            Matrix m = new Matrix();
            // Both axes share the smaller scale factor, which keeps the aspect ratio. Example: a
            // 500×500 code and a 200×100 icon give sx 0.5 and sy 1.0, so the logo is 100×50 pixels
            // at offset (200, 225).
            float sx = 1.0f * width / RATIO / icon.getWidth();
            float sy = 1.0f * height / RATIO / icon.getHeight();
            float scale = Math.min(sx, sy);
            m.postScale(scale, scale); // 图片缩放的比例
            bitmap = Bitmap.createBitmap(icon, 0, 0, icon.getWidth(), icon.getHeight(), m, true);
        }

        if (bitmap != null) {
            iconWidth = bitmap.getWidth();
            iconHeight = bitmap.getHeight();
            centerX = (width - iconWidth) / 2;
            centerY = (height - iconHeight) / 2;
        }

        Hashtable<EncodeHintType, Object> hst = new Hashtable<>();
        hst.put(EncodeHintType.CHARACTER_SET, "utf-8"); // 设置二维码的字符集
        // H is ZXing's highest correction level, which helps the code stay readable with its
        // center covered by the logo.
        hst.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H); // 设置二维码的错误修正级
        hst.put(EncodeHintType.MARGIN, 0); // 设置二维码的边框

        try {
            // 生成二维矩阵
            BitMatrix matrix = new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hst);
            int[] pixels = new int[width * height];

            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (x >= centerX && x < (centerX + iconWidth) && y >= centerY && y < centerY + iconHeight) {
                        int pixel = bitmap.getPixel(x - centerX, y - centerY);
                        // Only a pixel value of exactly 0 falls back to the QR module. Partly
                        // transparent pixels are copied as they are.
                        if (pixel == 0) {
                            if (matrix.get(x, y)) {
                                pixel = 0xff000000;
                            } else {
                                pixel = 0xffffffff;
                            }
                        }
                        // Row-major index; it matches the stride width passed to setPixels below.
                        pixels[y * width + x] = pixel;
                    } else {
                        if (matrix.get(x, y)) {
                            pixels[y * width + x] = 0xff000000;
                        } else {
                            pixels[y * width + x] = 0xffffffff;
                        }
                    }
                }
            }

            Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            result.setPixels(pixels, 0, width, 0, 0, width, height);
            return result;

        } catch (WriterException e) {
            System.out.print(e);
        }

        return null;
    }
}
