/*
 * Holds the package's networking setup as static state. This is a request queue built on the first
 * init call, a retry policy, and one DomainRecovery that HttpExecutor and Request reach through
 * getClient. Both init methods install a TLS socket factory as the default for every
 * HttpsURLConnection, and initWithParams also hands host groups to the DomainRecovery. The domains
 * helper builds those groups from a system property.
 */
package net;

import android.content.Context;

import cn.m4399.operate.DomainRecovery;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import com.android.volley.DefaultRetryPolicy;

import com.android.volley.RequestQueue;

import com.android.volley.toolbox.HurlStack;

import com.android.volley.toolbox.Volley;

/**
 * 网络请求基础配置
 */
public abstract class HttpConfig {
    static RequestQueue queue;
    /**
     * 15000 ms timeout, zero retries and a backoff multiplier of 1.
     */
    static DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(15000, 0, 1f);
    static DomainRecovery domainRecovery = new DomainRecovery();

    public static DomainRecovery getClient() {
        return domainRecovery;
    }

    public static void init(Context appContext) {
        // The null check keeps repeated init calls from building a second queue.
        if (queue == null) {
            queue = Volley.newRequestQueue(appContext, new HurlStack());
        }
        // An SSL setup failure is only printed, so init still returns and the previous default
        // socket factory stays in place.
        try {
            initSslContext();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void initWithParams(Context appContext,
                                      String[][] hosts,
                                      String[] overrides,
                                      String cacheDir,
                                      DomainRecovery.DomainChangeListener listener) {
        if (queue == null) {
            queue = Volley.newRequestQueue(appContext, new HurlStack());
        }
        domainRecovery.init(hosts, overrides, cacheDir, listener);
        try {
            initSslContext();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void initSslContext() throws KeyManagementException, NoSuchAlgorithmException {
        // Default trust managers validate the server certificate chain
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered.
        sslContext.init(null, null, new SecureRandom());
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
    }

    /** The setting that points the SDK's hosts at one server: an origin such as http://127.0.0.1:8080. */
    public static final String DOMAIN_SETTING = "operate.domain";

    /**
     * The SDK's domain groups for {@link #initWithParams}. With the setting, one group whose first
     * domain, the one in use, is the setting's origin, followed by the SDK's API hosts.
     */
    public static String[][] domains() {
        // When the property is unset the result is an empty array, so no group is configured.
        String origin = System.getProperty(DOMAIN_SETTING);
        return origin == null ? new String[0][] : new String[][]{{origin, "api.example", "m.api.example",
                "sdk-api.example", "m.sdk-api.example", "m.sdkapi.example", "m.gameapi.example",
                "m.captcha-api.example", "m.oauth-api.example", "ot-m.oauth-api.example",
                "lct-m.oauth-api.example", "ext-sdk.oauth-api2.example", "apps.game-platform.example", "m.4399api.com",
                "sdk-tj.img4399.com"}};
    }
}
