package com.qq.e.ads.nativ;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Tencent's template ad loader; the ad service is not rebuilt. {@link #loadAD} loads
 * one plain ad view on the main thread, or answers an error when the SDK has not started or the
 * placement id is empty.
 */
public class NativeExpressAD {
    public interface NativeExpressADListener {
        void onADLoaded(List<NativeExpressADView> views);

        void onNoAD(AdError error);

        void onRenderSuccess(NativeExpressADView view);
    }

    private final Context context;
    private final String posId;
    private final NativeExpressADListener listener;

    public NativeExpressAD(Context context, String posId, NativeExpressADListener listener) {
        this.context = context;
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAD(int count) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!GDTAdSdk.isStarted()) {
                listener.onNoAD(new AdError(2001, "sdk not started"));
            } else if (TextUtils.isEmpty(posId)) {
                listener.onNoAD(new AdError(4001, "empty placement id"));
            } else {
                // Always one view, whatever count asked; Tencent's loadAD can return up to count.
                listener.onADLoaded(Collections.singletonList(new NativeExpressADView(context, "广告 " + posId, listener)));
            }
        });
    }
}
