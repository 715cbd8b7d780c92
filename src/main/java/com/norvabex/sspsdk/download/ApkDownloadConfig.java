/*
 * Holds the state of one APK download: where the file comes from, what it is saved as, its size
 * and progress, app display data and several download-type codes. A config is built once through
 * the nested builder, then changed in place by the download task and written to and read from the
 * database by the DAO. The builder's setExtraJson parses the ad extra JSON to fill the tool-type,
 * first-type, package-name and deep-link fields. The getters for the download key and the file
 * name derive and cache a value the first time they find the field empty, so apkName and
 * downloadUrl should be set before those first calls.
 */
package com.norvabex.sspsdk.download;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.norvabex.sspsdk.util.DataUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * apk配置文件类
 **/
public class ApkDownloadConfig {

    /**
     * Status of the saved record: 0 means no usable record yet, and the task sets 1 while
     * downloading, 2 on pause, 5 once the APK has been checked and 6 on failure.
     */
    private int status = 0;

    /**
     * Whole percent from bytes so far over the total; the multiplication is done in long before
     * the cast, e.g. 30 of 120 bytes gives 3000 / 120 = 25. A zero size returns 0 instead of
     * dividing by zero.
     */
    public int getDownloadProgress() {
        if (fileSize == 0) {
            return 0;
        }
        return (int) (downloadLength * 100 / fileSize);
    }

    public int getDbEventType() {
        return dbEventType;
    }

    public void setDbEventType(int evtType) {
        this.dbEventType = evtType;
    }

    public String getDownloadDeepLink() {
        return downloadDeepLink;
    }

    // 下载总长度
    private long fileSize;

    // 已下载长度
    private long downloadLength;

    private long createTime;

    // 下载的文件名称,含扩展名
    private String fileName;

    // 下载文件的 url
    private String downloadUrl;

    // 下载文件的缓存关键词,会存入数据库,key = apkName or filename
    private String downloadKey;

    // 应用名称
    private String appName;

    // 应用图标
    private String appIcon;

    // apk包名
    private String apkName;

    // ssp下载工具类型
    private int downloadToolType = 0;

    // 最终确定的下载类型
    private int realDownloadType = 0;

    // ssp打算先使用的下载工具类型
    private int firstDownloadType = 0;

    /**
     * Filled only from the downloadPackageName key of the extra JSON; optString gives an empty
     * string when that key is missing.
     */
    private String downloadPackageName;

    private String downloadDeepLink;

    // 广告扩展信息
    private String extraJson;

    private int dbEventType;

    /**
     * The builder's downloadLength becomes fileSize here, and the downloadLength field starts at
     * 0. This matches the DAO, which stores getFileSize in the column it later reads back through
     * the builder's setDownloadLength.
     */
    private ApkDownloadConfig(ApkDownloadConfigBuilder builder) {
        this.status = builder.status;
        this.fileSize = builder.downloadLength;
        this.createTime = builder.createTime;
        this.fileName = builder.fileName;
        this.downloadUrl = builder.downloadUrl;
        this.downloadKey = builder.downloadKey;
        this.extraJson = builder.extraJson;
        this.appName = builder.appName;
        this.appIcon = builder.appIcon;
        this.apkName = builder.apkName;
        this.downloadToolType = builder.downloadToolType;
        this.realDownloadType = builder.realDownloadType;
        this.firstDownloadType = builder.firstDownloadType;
        this.downloadPackageName = builder.downloadPackageName;
        this.downloadDeepLink = builder.downloadDeepLink;
        this.dbEventType = builder.dbEventType;
    }

    /**
     * One-line text of every field except extraJson, the package name and the deep link.
     */
    String toDebugString() {
        return "ApkDownloadConfig{"
                + "status=" + status
                + ", downloadLength=" + downloadLength
                + ", fileSize=" + fileSize
                + ", createTime=" + createTime
                + ", fileName='" + fileName + '\''
                + ", downloadUrl='" + downloadUrl + '\''
                + ", downloadKey='" + downloadKey + '\''
                + ", appName='" + appName + '\''
                + ", appIcon='" + appIcon + '\''
                + ", apkName='" + apkName + '\''
                + ", dtt=" + downloadToolType
                + ", realDt=" + realDownloadType
                + ", firstDt=" + firstDownloadType
                + ", dbEventType=" + dbEventType
                + '}';
    }

    public String getApkName() {
        return apkName;
    }

    public String getAppIcon() {
        return appIcon;
    }

    public String getAppName() {
        return appName;
    }

    /**
     * The package-private setters below are called by the download task as it restores a record
     * and moves through its states.
     */
    void setRealDownloadType(int type) {
        this.realDownloadType = type;
    }

    void setStatus(int status) {
        this.status = status;
    }

    void setDownloadLength(long downloadLength) {
        this.downloadLength = downloadLength;
    }

    void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * onApkDownloaded replaces apkName through this setter with the package name read from the
     * downloaded file.
     */
    public void setApkName(String pkgName) {
        this.apkName = pkgName;
    }

    public void setDownloadUrl(String url) {
        this.downloadUrl = url;
    }

    /**
     * Tool type and first type come from the extra JSON, and the real type comes from the caller
     * or the record; all three default to 0.
     */
    public int getDownloadToolType() {
        return downloadToolType;
    }

    public int getRealDownloadType() {
        return realDownloadType;
    }

    public int getFirstDownloadType() {
        return firstDownloadType;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Falls back to apkName and, if that is empty too, to getFileName, then caches the choice in
     * downloadKey, so later changes to apkName no longer change the key. For example, with no key
     * and apkName set the key is apkName; with neither set it is the derived file name.
     */
    public String getDownloadKey() {

        if (TextUtils.isEmpty(downloadKey)) {
            downloadKey = !TextUtils.isEmpty(apkName) ? apkName : getFileName();
        }

        return downloadKey;
    }

    long getDownloadLength() {
        return downloadLength;
    }

    /**
     * With no name set, the name is DataUtils.hash of downloadUrl followed by apkName, plus
     * ".apk", and it is cached. A null url or apkName is joined as the text null, so the name
     * depends on both being set before the first call.
     */
    String getFileName() {

        if (!TextUtils.isEmpty(fileName)) {
            return fileName;
        }

        fileName = DataUtils.hash(downloadUrl + apkName) + ".apk";

        return fileName;
    }

    long getFileSize() {
        return fileSize;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getDownloadPackageName() {
        return downloadPackageName;
    }

    public String getExtraJson() {
        return this.extraJson;
    }

    /**
     * Collects values for one config. The DAO fills it from a database row, outside callers use
     * the public setters, and each build call makes a new config.
     */
    public static final class ApkDownloadConfigBuilder {

        private int status;

        private long createTime;

        // 下载总长度
        private long downloadLength;

        // apk存储的文件名
        private String fileName;

        private String downloadUrl;

        // 下载文件的缓存关键词
        private String downloadKey;

        // 应用名称
        private String appName;

        // 应用图标
        private String appIcon;

        // apk包名
        private String apkName;

        // ssp下载工具类型
        private int downloadToolType = 0;

        // 最终确定的下载类型
        private int realDownloadType = 0;

        // ssp打算先使用的下载工具类型
        private int firstDownloadType = 0;

        private String downloadPackageName;

        private String downloadDeepLink;

        // 广告扩展信息
        private String extraJson;

        private int dbEventType;

        // 下载文件的名称
        ApkDownloadConfigBuilder setFileName(@NonNull String fileName) {
            this.fileName = fileName;
            return this;
        }

        /**
         * Keeps the raw text and also reads downloadToolType, firstDownloadType,
         * downloadPackageName and downloadDeepLink from it, using 0 or an empty string for missing
         * keys. On malformed JSON the exception is printed, those four fields keep their earlier
         * values and the raw text is still stored.
         */
        public ApkDownloadConfigBuilder setExtraJson(@NonNull String extraJson) {
            this.extraJson = extraJson;

            try {
                JSONObject jsonObject = new JSONObject(extraJson);
                this.downloadToolType = jsonObject.optInt("downloadToolType", 0);
                this.firstDownloadType = jsonObject.optInt("firstDownloadType", 0);
                this.downloadPackageName = jsonObject.optString("downloadPackageName");
                this.downloadDeepLink = jsonObject.optString("downloadDeepLink");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return this;
        }

        public ApkDownloadConfigBuilder setDbEventType(@NonNull int dEventType) {
            this.dbEventType = dEventType;
            return this;
        }

        public ApkDownloadConfigBuilder setRealDownloadType(@NonNull int downloadType) {
            this.realDownloadType = downloadType;
            return this;
        }

        ApkDownloadConfigBuilder setStatus(int status) {
            this.status = status;
            return this;
        }

        ApkDownloadConfigBuilder setDownloadKey(@NonNull String key) {
            this.downloadKey = key;
            return this;
        }

        public ApkDownloadConfigBuilder setDownloadUrl(@NonNull String url) {
            this.downloadUrl = url;
            return this;
        }

        ApkDownloadConfigBuilder setDownloadLength(long downloadLength) {
            this.downloadLength = downloadLength;
            return this;
        }

        public ApkDownloadConfigBuilder setAppIcon(@NonNull String appIcon) {
            this.appIcon = appIcon;
            return this;
        }

        public ApkDownloadConfigBuilder setAppName(@NonNull String appName) {
            this.appName = appName;
            return this;
        }

        public ApkDownloadConfigBuilder setApkName(@NonNull String apkName) {
            this.apkName = apkName;
            return this;
        }

        public ApkDownloadConfig build() {
            return new ApkDownloadConfig(this);
        }
    }
}
