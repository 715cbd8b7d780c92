package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/** Short toasts on the main thread, from any thread. */
public abstract class ToastUtils {

    public static void show(final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppContext.getContext(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void show(int textRes) {
        show(ResUtils2.getString(textRes));
    }

    public static void showText(String text) {
        show(text);
    }
}
