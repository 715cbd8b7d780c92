package com.norvabex.sspsdk.core.action;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.norvabex.sspsdk.core.ad.AdOrder;
import com.norvabex.sspsdk.core.download.DownloadClickListener;
import com.norvabex.sspsdk.core.event.ClickEvent;

/** Opens what an ad's click leads to. */
public final class ClickHandler {
    private ClickHandler() {
    }

    /**
     * @return 4 a deeplink opened the app, 2 the APK download runs (started here unless the
     * ad's download button already has it), 1 the landing page opened, -1 nothing to open
     */
    public static int handleClick(Context context, AdOrder ad, ClickEvent event) {
        String url = ad.getClickThroughUrl();
        switch (ad.getClickType()) {
            case DIRECT_DOWNLOAD:
                // Only an idle button state starts a download here. Any other state means the
                // button already has the download, yet 2 is still returned.
                if (event.getDownloadState() == 0) {
                    // There is no view here, so onClick gets null.
                    DownloadClickListener download = new DownloadClickListener(null, context);
                    download.setDownloadInfo(url, ad.getCreativeObject().optString("apkName"));
                    download.setExtraJson(ad.getAdTunnelData());
                    download.onClick(null);
                }
                return 2;
            case DEEPLINK:
                if (!TextUtils.isEmpty(url)) {
                    Intent app = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Checked first, so an app that is not installed falls back to the landing
                    // page instead of throwing.
                    if (context.getPackageManager().resolveActivity(app, 0) != null) {
                        context.startActivity(app);
                        return 4;
                    }
                }
                // the app is not there: its landing page instead
                url = ad.getLpSdkUrl();
                return open(context, url);
            case DEFAULT:
            case REGISTRATION:
                return open(context, url);
            default:
                return -1;
        }
    }

    private static int open(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return -1;
        }
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return 1;
        } catch (ActivityNotFoundException e) {
            return -1;
        }
    }
}
