/*
 * Sends each usage event to the stats server as one POST. The request holds the SDK's base
 * parameters, the event id as text, the current player's uid and an optional detail. Every other
 * method hands on to report(id, detail), with null where it takes no detail.
 */
package cn.m4399.operate;

import java.util.Map;

import cn.m4399.operate.provider.ProviderRegistry;
import net.Request;

/** Reports the SDK's usage events, by id with an optional detail, to the stats server. */
public abstract class Stats {

    public static void report(int id, String detail) {
        Map<String, String> params = ProviderRegistry.getInstance().getSdkInfo()
                .with("event", String.valueOf(id))
                .with("uid", ProviderRegistry.getInstance().getUserModel().uid);
        // A null detail leaves the key out of the request, rather than sending it empty.
        if (detail != null) {
            params.put("detail", detail);
        }
        // The request is fired with no callback, so the caller never hears whether it arrived.
        Request.post().url("https://sdk-api.example/openapiv2/stats-report.html").setBodyParams(params).fire();
    }

    public static void report(int id) {
        report(id, null);
    }

    public static void track(int id) {
        report(id, null);
    }

    public static void track(int id, String detail) {
        report(id, detail);
    }

    public static void trackEvent(int id) {
        report(id, null);
    }

    public static void trackEvent(int id, String detail) {
        report(id, detail);
    }

    public static void trackDetail(int id, String detail) {
        report(id, detail);
    }

    public static void onEvent(int id) {
        report(id, null);
    }
}
