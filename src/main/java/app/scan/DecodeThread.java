/*
 * Decodes a code from an image file on a background thread. The file is loaded downsampled toward
 * 400 by 400 and decoded with a reader limited to the optional, base and extra formats, and the
 * outcome goes to the listener. Nothing happens, and no callback runs, when the path is empty or
 * the listener is null.
 */
package app.scan;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Hashtable;
import java.util.Vector;

public class DecodeThread extends Thread {

    private String imagePath;
    private DecodeListener listener;

    /**
     * 构造方法，传入图片地址和解析完成后的回调
     *
     * @param imagePath 图片地址
     * @param listener  解析完成后的回调
     */
    public DecodeThread(String imagePath, DecodeListener listener) {
        this.imagePath = imagePath;
        this.listener = listener;
    }

    /**
     * Halves both sides until a half would fall below the request, doubling the sample size after
     * each full step; 1600 by 1200 against 400 by 400 gives 2, a decode of 800 by 600. Unreadable
     * bounds leave outWidth at -1, which returns 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        while (true) {
            width >>= 1;
            if (width < reqWidth) {
                break;
            }
            height >>= 1;
            if (height < reqHeight) {
                break;
            }
            inSampleSize <<= 1;
        }
        return inSampleSize;
    }

    private static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the bounds, which calculateInSampleSize needs before the
        // real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    @Override
    public void run() {
        super.run();
        if (!TextUtils.isEmpty(this.imagePath) && this.listener != null) {
            Bitmap decodeSampledBitmap = decodeSampledBitmap(this.imagePath, 400, 400);
            Result result = null;
                MultiFormatReader multiFormatReader = new MultiFormatReader();
                Hashtable hashtable = new Hashtable(2);
                Vector vector = new Vector();
                vector.addAll(DecodeFormats.optionalFormats);
                vector.addAll(DecodeFormats.baseFormats);
                vector.addAll(DecodeFormats.extraFormats);
                hashtable.put(DecodeHintType.POSSIBLE_FORMATS, vector);
                multiFormatReader.setHints(hashtable);
                try {
                    Result decodeWithState = multiFormatReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(new BitmapLuminanceSource(decodeSampledBitmap))));
                    Log.i("解析结果", decodeWithState.getText());
                    result = decodeWithState;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            DecodeListener decodeListener = this.listener;
            if (result != null) {
                // The listener runs on this decoding thread, not on the caller's thread.
                decodeListener.onDecoded(result);
            } else {
                    decodeListener.onDecodeFailed();
                }
        }
    }
}
