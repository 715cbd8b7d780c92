/*
 * Callback for the end of an image decode, giving either a Result or a failure.
 */
package app.scan;

import com.google.zxing.Result;

public interface DecodeListener {
    void onDecodeFailed();

    void onDecoded(Result result);
}
