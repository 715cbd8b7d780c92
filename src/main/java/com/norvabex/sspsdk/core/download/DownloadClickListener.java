package com.norvabex.sspsdk.core.download;

import android.content.Context;
import android.view.View;

import com.norvabex.sspsdk.component.button.DownloadButtonView;
import com.norvabex.sspsdk.download.ApkDownloadConfig;
import com.norvabex.sspsdk.download.ApkDownloadDao;
import com.norvabex.sspsdk.download.ApkDownloader;
import com.norvabex.sspsdk.download.DownloadListener2;

import java.util.HashMap;
import java.util.Map;

/**
 * An ad's APK download behind its button (or behind a click, with no button): a click starts
 * it, pauses it while it runs and resumes it; when done, a click installs it again. The record an
 * impression or click left for the APK (with the order's tracking) is the download's config when
 * there is one. One download per APK however many clicks.
 */
public class DownloadClickListener implements DownloadListener2 {
    /**
     * Shared by every listener so repeated clicks on one APK reuse its downloader; guarded by its
     * own lock.
     */
    private static final Map<String, ApkDownloader> DOWNLOADS = new HashMap<>();
    private final DownloadButtonView button;
    private final Context context;
    private String url;
    private String apkName;
    private String extraJson = "{}";

    /** @param context where the download runs; the button's when null */
    public DownloadClickListener(DownloadButtonView button, Context context) {
        this.button = button;
        // Falls back to the button's context, so the button must be non-null when context is null.
        this.context = context != null ? context : button.getContext();
    }

    public void setDownloadInfo(String url, String apkName) {
        this.url = url;
        this.apkName = apkName;
    }

    /** The ad's tracking for the download's own events (AdOrder.getAdTunnelData). */
    public void setExtraJson(String json) {
        extraJson = json;
    }

    public void onClick(View v) {
        // The APK name keys the download; the URL takes its place when the name is null or empty.
        String key = apkName != null && !apkName.isEmpty() ? apkName : url;
        ApkDownloader downloader;
        synchronized (DOWNLOADS) {
            downloader = DOWNLOADS.get(key);
            // A downloader at status 3 is replaced, so the next click gets a fresh one.
            if (downloader == null || downloader.getStatus() == 3) {
                // A stored record for the key wins over this listener's URL and extraJson.
                ApkDownloadConfig config = ApkDownloadDao.getInstance(context).findByKey(key);
                if (config == null) {
                    config = new ApkDownloadConfig.ApkDownloadConfigBuilder().setDownloadUrl(url)
                            .setApkName(apkName == null ? "" : apkName).setExtraJson(extraJson).build();
                }
                // The listener that created the downloader is the one it reports to.
                downloader = new ApkDownloader(context, config, this);
                DOWNLOADS.put(key, downloader);
            }
        }
        // Status 1 pauses; any other status starts or resumes and shows the button as state 1 at
        // the current progress.
        if (downloader.getStatus() == 1) {
            downloader.pause();
        } else {
            downloader.start();
            show(1, downloader.getProgress());
        }
    }

    private void show(int state, float percent) {
        if (button != null) {
            button.setState(state, percent);
        }
    }

    @Override
    public void onProgress(String key, long downloaded, float percent, float speed) {
        show(1, percent);
    }

    @Override
    public void onProgress(String key, float percent) {
        show(2, percent);
    }

    @Override
    public void onSize(String key, long total, long downloaded) {
        // The button keeps its state and only the percent moves; for example, 30 of 120 bytes
        // shows 25.
        show(button != null ? button.getState() : 0, total > 0 ? downloaded * 100f / total : 0);
    }

    @Override
    public void onFailed(String key) {
        show(3, 0);
    }

    @Override
    public void onComplete(String key, String path) {
        show(5, 100);
    }
}
