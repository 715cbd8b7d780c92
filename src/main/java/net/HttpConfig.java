package net;

import android.content.Context;

import cn.m4399.operate.DomainRecovery;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import transport.DefaultRetryPolicy;

import transport.RequestQueue;

import toolbox.DefaultHttpStack;

import toolbox.RequestQueueFactory;

/**
 * 网络请求基础配置
 */
public abstract class HttpConfig {
    static RequestQueue queue;
    /**
     * Arguments: a 15000 ms initial timeout, 0 retries and a backoff multiplier of 1.
     */
    static DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(15000, 0, 1f);
    static DomainRecovery domainRecovery = new DomainRecovery();

    public static DomainRecovery getClient() {
        return domainRecovery;
    }

    /**
     * The queue is created only once, but the SSL factory is rebuilt on every call. An SSL setup
     * failure is logged and does not stop initialisation.
     */
    public static void init(Context appContext) {
        if (queue == null) {
            queue = RequestQueueFactory.newRequestQueue(appContext, new DefaultHttpStack());
        }
        try {
            initSslContext();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void initWithParams(Context appContext,
                                      String[][] hosts,
                                      String[] overrides,
                                      String token,
                                      DomainRecovery.DomainChangeListener listener) {
        if (queue == null) {
            queue = RequestQueueFactory.newRequestQueue(appContext, new DefaultHttpStack());
        }
        // The domain setup is reapplied on every call, even when the queue already exists.
        domainRecovery.configure(hosts, overrides, token, listener);
        try {
            initSslContext();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void initSslContext() throws KeyManagementException, NoSuchAlgorithmException {
        // Default trust managers validate the server certificate chain
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, null, new SecureRandom());
        // This replaces the process-wide default factory used by every later HttpsURLConnection.
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
    }
}
