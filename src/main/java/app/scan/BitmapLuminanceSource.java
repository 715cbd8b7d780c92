/*
 * Adapts a bitmap to ZXing's luminance source, storing one byte per pixel in row order.
 */
package app.scan;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;

public class BitmapLuminanceSource extends LuminanceSource {
    private byte bitmapPixels[];

    public BitmapLuminanceSource(Bitmap bitmap) {
        super(bitmap.getWidth(), bitmap.getHeight());
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        this.bitmapPixels = new byte[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, getWidth(), 0, 0, getWidth(), getHeight());
        for (int i = 0; i < pixels.length; i++) {
            // The byte cast keeps only the low eight bits of each ARGB pixel, which hold the blue
            // channel.
            this.bitmapPixels[i] = (byte) pixels[i];
        }
    }

    @Override
    public byte[] getMatrix() {
        return this.bitmapPixels;
    }

    @Override
    public byte[] getRow(int y, byte[] row) {
        // The caller's row array must hold at least width bytes.
        System.arraycopy(this.bitmapPixels, y * getWidth(), row, 0, getWidth());
        return row;
    }
}
