/*
 * Runs one request synchronously on the calling thread and folds its outcome into a Response: no
 * connection, an HTTP error status, a network exception, or a body read into memory. The status is
 * first mapped to an internal error code. A nonzero code returns at once, while zero leaves
 * statusCode at its default 0, which Response.parseAs reads as a received reply. Each status is
 * reported to the shared DomainRecovery before that check.
 */
package net;

import cn.m4399.operate.DomainRecovery;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends a request over an HttpURLConnection and collects its response.
 */
class HttpExecutor {

    /**
     * -1 maps to the network error. 401 and 403 map to auth failure, every other 4xx to 182 and
     * 5xx to 186. Anything else, including 3xx, gives 0.
     */
    private static int mapStatusToError(int status) {
        if (status == -1) {
            return 183;
        }
        switch (status) {
            case 401:
            case 403:
                return 181;
        }
        if (status >= 400 && status <= 499) {
            return 182;
        } else if (status >= 500 && status <= 599) {
            // server error
            return 186;
        }
        return 0;
    }

    /**
     * getInputStream throws for error statuses, so the error stream is used instead; it can be
     * null when there is no body, which execute turns into 183.
     */
    private InputStream getStream(HttpURLConnection connection) {
        InputStream in;
        try {
            // Try get success stream by default.
            in = connection.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
            in = connection.getErrorStream();
        }
        return in;
    }

    /**
     * Example: a GET answered 200 has a body, while a HEAD, any 1xx, a 204 or a 304 do not.
     */
    private static boolean hasBody(int method, int code) {
        return method != HttpMethod.HEAD.getCode() &&
                (100 > code || code >= HttpURLConnection.HTTP_OK) &&
                code != HttpURLConnection.HTTP_NO_CONTENT &&
                code != HttpURLConnection.HTTP_NOT_MODIFIED;
    }

    public Response execute(Request request) {
        request.logRequest();
        HttpURLConnection connection = null;
        try {
            // Builds the connection, and for POST also opens it and writes the body; any exception
            // here becomes 184 below.
            connection = request.method.execute(request);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (connection == null) {
            return new Response().setStatusCode(184);
        }

        Response response = new Response();
        InputStream in = null;
        ByteArrayOutputStream out = null;
        // Responses rejected by status code or without a stream are returned unlogged.
        boolean logResponse = false;
        try {
            // Connects if not yet connected and blocks until the status line arrives; -1 means no
            // valid HTTP status.
            int statusCode = connection.getResponseCode();
            // Error, only returns the error code, header used to debug.
            int errorCode = mapStatusToError(statusCode);
            DomainRecovery httpClient = HttpConfig.getClient();
            // Example: a 503 is reported here, then mapped to 186 and returned with errorCode 503
            // and no headers or body.
            httpClient.reportHttpError(request.url, statusCode);
            if (errorCode != 0) {
                return response.setStatusCode(errorCode).setErrorCode(statusCode);
            }

            Map headers = new HashMap();

            // The null key carries the status line and is skipped; repeated headers keep only
            // their first value.
            for (Map.Entry<String, List<String>> entry :
                    connection.getHeaderFields().entrySet()) {
                if (entry.getKey() != null) {
                    headers.put(entry.getKey(), entry.getValue().get(0));
                }
            }
            response.setHeaders(headers).setErrorCode(statusCode);

            // There is no body, direct throw it.
            if (!hasBody(request.method.getCode(), statusCode)) {
                logResponse = true;
                return response.setStatusCode(0).setReceived(true);
            }

            in = getStream(connection);
            if (in == null) {
                return response.setStatusCode(183);
            }

            int size = 16384;
            byte[] buffer = new byte[size];
            out = new ByteArrayOutputStream();
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            logResponse = true;
            // contentLength comes from the header and is -1 when unknown, so it can differ from
            // the body length.
            return response.setBody(out.toByteArray(), connection.getContentLength()).setReceived(true);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            logResponse = true;
            return response.setStatusCode(184);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            logResponse = true;
            return response.setStatusCode(187);
        } catch (IOException e) {
            e.printStackTrace();
            logResponse = true;
            return response.setStatusCode(185);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                connection.disconnect();

                if (out != null) {
                    out.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (logResponse) {
                response.log();
            }
        }
    }
}
