/*
 * Finds the distribution channel and stores it in preferences under CANAL_IDENTIFIER. A stored
 * value ends the work. Otherwise the manifest meta-data FTNN_CHANNEL_ID is used at once. Failing
 * that, a background task scans the APK for a directory entry under assets/m4399 and saves its
 * name between the first underscore and the last slash. The static scanStarted flag limits this to
 * one scan per process, even when the scan finds nothing.
 */
package cn.m4399.operate.provider;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.AppUtils2;
import cn.m4399.operate.Prefs;

import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ChannelResolver {
    protected static boolean scanStarted;

    public void resolve() {
        // Does nothing once a non-empty channel is stored.
        if (TextUtils.isEmpty(getChannel())) {
            // Read from the meta early to give preference.
            String channelFromMeta = readMetaChannel();
            if (!TextUtils.isEmpty(channelFromMeta)) {
                Prefs.putString("CANAL_IDENTIFIER", channelFromMeta);
            } else if (!scanStarted) {
                scanStarted = true;
                new ApkChannelScanner().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    private String readMetaChannel() {
        Context context = AppContext.getContext();
        String channel = "";

        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.containsKey("FTNN_CHANNEL_ID")) {
                // Meta-data values may be numbers, so String.valueOf turns, for example, 1001 into
                // "1001".
                channel = String.valueOf(info.metaData.get("FTNN_CHANNEL_ID"));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package leaves the channel empty, which sends resolve on to the scan.
            e.printStackTrace();
        }

        return channel;
    }

    String getChannel() {
        return Prefs.getString("CANAL_IDENTIFIER", "");
    }

    /**
     * Reads the value CANAL_IDENTIFIER from the name of an assets directory in the APK
     */
    private static class ApkChannelScanner extends AsyncTask<String, Void, String> {
        protected String scanApk(String... params) {
            String channel = "";

            try {
                // Get the path of APP
                ApplicationInfo info = AppUtils2.getAppInfo();
                if (info != null) {
                    String jarPath = info.sourceDir;

                    // Scan the APK entries for the channel folder.
                    ZipFile apkZip = new ZipFile(jarPath);
                    Enumeration<?> entries = apkZip.entries();
                    while (entries.hasMoreElements()) {
                        ZipEntry ze2 = (ZipEntry) entries.nextElement();

                        String name = ze2.getName();
                        // Cut the "CANAL_IDENTIFIER" from folder name.
                        if (ze2.isDirectory() && ze2.getSize() == 0 && name.contains("assets/m4399")) {
                            // For an entry named assets/m4399_abc/, this takes the text between
                            // the first underscore and the last slash, giving abc.
                            channel = name.substring(name.indexOf('_') + 1, name.lastIndexOf("/"));
                            break;
                        }
                    }
                    apkZip.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return channel;
        }

        protected void saveChannel(String channel) {
            // Calls AsyncTask's own onPostExecute rather than this class's override, so there is
            // no recursion.
            super.onPostExecute(channel);

            // Even an empty result is saved; a later resolve then tries the meta-data again but
            // scans only in a new process.
            Prefs.putString("CANAL_IDENTIFIER", channel);
        }

        @Override
        protected String doInBackground(String... params) {
            return scanApk(params);
        }

        @Override
        protected void onPostExecute(String channel) {
            saveChannel(channel);
        }
    }
}
