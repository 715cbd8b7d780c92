package facesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the face verification SDK (proprietary, on no registry) that
 * cn.m4399.operate.extension.index.FacePlusPlusHandler wraps: a liveness check started with the
 * server's token. The camera isn't rebuilt: the check answers on the main thread, a pass carrying
 * the data the server checks against its token; an empty token is refused.
 */
public final class LivenessDetector {
    public static final int PASSED = 1000;
    public static final int INVALID_TOKEN = 1001;

    public interface Listener {
        void onFinish(int code, String message, String data);
    }

    public static void detect(Context context, final String token, final Listener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (token == null || token.isEmpty()) {
                    listener.onFinish(INVALID_TOKEN, "无效的验证令牌", null);
                } else {
                    listener.onFinish(PASSED, "检测通过", "liveness:" + token);
                }
            }
        });
    }
}
