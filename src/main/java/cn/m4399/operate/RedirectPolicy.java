package cn.m4399.operate;

import net.Request;

/** Where a request goes after a redirect. */
public class RedirectPolicy {
    private String redirectUrl;

    /** A 301 or 302 reply: the request goes on to its Location. */
    public Request redirect(Request request, HttpResult result, ResultHolder holder) {
        // Location is taken as given; a relative one is not resolved against the request.
        return request.url((String) result.getHeaders().get("Location"));
    }

    /** A redirect url that the policy holds: the request goes there, once. */
    public Request followRedirect(Request request, HttpResult result, ResultHolder holder) {
        String url = redirectUrl;
        // Cleared before use, so the same url is followed only once.
        redirectUrl = null;
        return request.url(url);
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }
}
