/*
 * Holds what HttpManager reads for one request. The URL, timeouts and listener are fixed by the
 * Builder. The body and content type are set afterwards. The method can be set both in the builder
 * and on the built request. The fields are package-private so that HttpManager reads them
 * directly.
 */
package com.norvabex.sspsdk.net;

/** One HTTP request of the SDK. */
public class HttpRequest {
    String method;
    /**
     * Stored as given and may be null. HttpManager treats null or empty as 5000 ms and reads at
     * most the first two entries.
     */
    final int[] timeouts;
    final String url;
    final boolean internal;
    final String slotKey;
    final AdRequestListener callback;
    /**
     * With a null body HttpManager writes no output, whatever the method. contentType is sent only
     * along with a body.
     */
    byte[] body;
    String contentType;

    private HttpRequest(Builder builder) {
        method = builder.method;
        timeouts = builder.timeouts;
        url = builder.url;
        internal = builder.internal;
        slotKey = builder.slotKey;
        callback = builder.callback;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public static final class Builder {
        /**
         * Stays GET unless setMethod is called on the builder or on the built request.
         */
        private String method = "GET";
        private int[] timeouts;
        private String url;
        private boolean internal;
        private String slotKey;
        private AdRequestListener callback;

        public Builder setMethod(String value) {
            method = value;
            return this;
        }

        /** Connect and read timeouts in ms; one value serves both. */
        public Builder setTimeouts(int[] value) {
            timeouts = value;
            return this;
        }

        public Builder setUrl(String value) {
            url = value;
            return this;
        }

        /** The query is encrypted under the slot key (internal mode). */
        public Builder setInternal(boolean value) {
            internal = value;
            return this;
        }

        public Builder setSlotKey(String value) {
            slotKey = value;
            return this;
        }

        public Builder setCallback(AdRequestListener value) {
            callback = value;
            return this;
        }

        public HttpRequest build() {
            return new HttpRequest(this);
        }
    }
}
