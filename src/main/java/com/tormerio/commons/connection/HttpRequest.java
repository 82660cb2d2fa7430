/*
 * Performs one blocking HTTP request: the caller sets params and timeouts, calls connect, then
 * reads either the body or the error. connect builds the URL with a URL-encoded query, opens an
 * HttpURLConnection, and on a 2xx status reads the whole body as UTF-8. Any other status, or an
 * IOException, is stored as an ErrorInfo instead. isSucceeded needs no error and a body, so it is
 * false before connect has run.
 */
package com.tormerio.commons.connection;

import com.tormerio.commons.connection.httplib.HttpMethodType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import net.vallara.common.utils.ErrorInfo;

/**
 * One blocking HTTP request: the params go in the query string, the body is read as UTF-8.
 */
public class HttpRequest {
    private final String url;
    private final HttpMethodType.HttpMethod method;
    private Map<String, String> requestParams;
    /**
     * Passed straight to HttpURLConnection in milliseconds; the default of 0 means no timeout
     * there.
     */
    private int connectTimeout;
    private int readTimeout;
    private String bodyString;
    private ErrorInfo error;

    public HttpRequest(String url, HttpMethodType.HttpMethod method) {
        this.url = url;
        this.method = method;
    }

    public void setRequestParams(Map<String, String> requestParams) {
        this.requestParams = requestParams;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public void connect() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url + buildQuery()).openConnection();
            connection.setRequestMethod(method.name());
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            int code = connection.getResponseCode();
            // Integer division keeps the hundreds digit, so every status from 200 through 299
            // counts as success.
            if (code / 100 == 2) {
                bodyString = read(connection.getInputStream());
            } else {
                error = new ErrorInfo(code, connection.getResponseMessage());
            }
        } catch (IOException e) {
            // -1 marks a failure with no HTTP status, such as an unreachable host or a timeout.
            error = new ErrorInfo(-1, e.toString());
        } finally {
            if (connection != null) {
                // Disconnect runs on every path, and in the success case only after the body has
                // been fully read.
                connection.disconnect();
            }
        }
    }

    public boolean isSucceeded() {
        return error == null && bodyString != null;
    }

    public String getBodyString() {
        return bodyString;
    }

    public ErrorInfo getError() {
        return error;
    }

    private String buildQuery() throws IOException {
        if (requestParams == null || requestParams.isEmpty()) {
            return "";
        }
        // Starts with & when the url already has a query. For example, params a=1 and b=2 on
        // "/x?k=v" give "&a=1&b=2".
        StringBuilder query = new StringBuilder(url.contains("?") ? "&" : "?");
        for (Map.Entry<String, String> param : requestParams.entrySet()) {
            // A length above 1 means an earlier pair was already appended after the leading ? or
            // &.
            if (query.length() > 1) {
                query.append('&');
            }
            query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        return query.toString();
    }

    private static String read(InputStream inputStream) throws IOException {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            // Decodes only after all bytes are collected, so a multi-byte character split across
            // two 4096-byte reads stays intact.
            return body.toString("UTF-8");
        } finally {
            inputStream.close();
        }
    }
}
