package cn.m4399.operate;

/** Hears that a web page failed to load: network error, timeout or an error page. */
public interface LoadCallback {
    /**
     * Gets the url that failed and a message about the error.
     */
    void onLoadError(String url, String message);
}
