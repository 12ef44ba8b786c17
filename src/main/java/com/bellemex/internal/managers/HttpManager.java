/*
 * Fetches data over HTTP for the rest of the SDK, either as a whole byte array or as an open
 * stream. Each GET, POST or stream method opens a connection through getConnection, then
 * checkNetworkStatus reads the status code and may throw before the body is read. Only the latest
 * connection is kept, in one field, so disconnect closes only the last request made through this
 * instance, and a stream from getResponseStream must be read before disconnect is called.
 * getContentType uses its own HEAD connection and leaves that field alone.
 */
package com.bellemex.internal.managers;

import android.os.Build;

import com.bellemex.exception.NetworkException;
import com.bellemex.internal.util.IOUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpManager {

    private static final int ERROR_STATUS_CODE = 400;
    /**
     * Overwritten by each GET, POST or stream request; disconnect acts on whatever it holds at
     * that moment.
     */
    private HttpURLConnection urlConnection = null;
    private final static String REQUEST_METHOD_GET = "GET";
    private final static String REQUEST_METHOD_POST = "POST";

    // set the socket timeout for both opening connection and request sent
    // which in milliseconds
    private static final int SOCKET_TIMEOUT = 10000;

    public byte[] getResponseFromHttpRequest(String requestUrl, String userAgent, Map<?, ?> extraParameters) throws IOException, NetworkException {

        StringBuilder urlParams = new StringBuilder();
        for (Map.Entry<?, ?> entry : extraParameters.entrySet()) {

            if (urlParams.length() != 0) {
                urlParams.append('&');
            } else if (!requestUrl.contains("?")) {
                urlParams.append('?');
            } else {
                urlParams.append('&');
            }

            String key = (String) entry.getKey();
            urlParams.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode((String) entry.getValue(), "UTF-8"));
        }

        return getResponseFromHttpRequest(requestUrl + urlParams.toString(), userAgent);
    }

    public byte[] getResponseFromHttpRequest(String requestUrl, String userAgent) throws IOException, NetworkException {

        URL serverUrl = new URL(requestUrl);
        urlConnection = getConnection(serverUrl, userAgent, REQUEST_METHOD_GET);
        // Runs before getInputStream so that the listed gateway, not-implemented and forbidden
        // codes surface as NetworkException carrying their status code.
        checkNetworkStatus(urlConnection);
        // Reads the whole body into memory; the connection stays in the field until disconnect.
        return IOUtils.convertInputStreamToByteArray(urlConnection.getInputStream());
    }

    public byte[] getResponseFromHttpRequestWithPOST(String requestUrl, String userAgent) throws IOException, NetworkException {

        URL serverUrl = new URL(requestUrl);
        // The POST path sends the URL's query as the body, so the parameters must already be
        // encoded into requestUrl.
        urlConnection = getConnection(serverUrl, userAgent, REQUEST_METHOD_POST);
        checkNetworkStatus(urlConnection);
        return IOUtils.convertInputStreamToByteArray(urlConnection.getInputStream());
    }

    public InputStream getResponseStream(String requestUrl, String userAgent) throws IOException, NetworkException {

        URL serverUrl = new URL(requestUrl);
        urlConnection = getConnection(serverUrl, userAgent, REQUEST_METHOD_GET);
        checkNetworkStatus(urlConnection);
        // The caller owns this stream and must finish reading it before disconnect closes the
        // shared connection.
        return urlConnection.getInputStream();

    }

    public void disconnect() {

        // Does nothing before the first request, while the field is still null.
        if (urlConnection != null && urlConnection.getURL() != null) {
            urlConnection.disconnect();
        }

    }

    private HttpURLConnection getConnection(URL requestUrl, String userAgent, String requestMethod) throws IOException {

        if (requestMethod == null) {
            return null;
        }

        HttpURLConnection httpUrlConnection = null;

        // This compares references, so only the REQUEST_METHOD_GET constant itself selects GET;
        // any other string falls through to the POST setup below.
        if (requestMethod == REQUEST_METHOD_GET) {

            httpUrlConnection = (HttpURLConnection) requestUrl.openConnection();
            httpUrlConnection.setRequestProperty("User-Agent", userAgent);
            // Both limits are 10 seconds, applied separately to connecting and to reading.
            httpUrlConnection.setConnectTimeout(SOCKET_TIMEOUT);
            httpUrlConnection.setReadTimeout(SOCKET_TIMEOUT);
            // The "Connection: close" header is set only when SDK_INT is above HONEYCOMB_MR2,
            // asking the server to close the connection after each response.
            if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {

                httpUrlConnection.setRequestProperty("Connection", "close");
            }

            return httpUrlConnection;
        }

        // the query is sent as the POST body instead of in the URL
        String urlWithoutQuery = requestUrl.getQuery() == null ? requestUrl.toString() : requestUrl.toString().replace(requestUrl.getQuery(), "");

        URL url = new URL(urlWithoutQuery);
        httpUrlConnection = (HttpURLConnection) url.openConnection();
        httpUrlConnection.setRequestProperty("User-Agent", userAgent);
        if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {

            httpUrlConnection.setRequestProperty("Connection", "close");
        }
        httpUrlConnection.setConnectTimeout(SOCKET_TIMEOUT);
        httpUrlConnection.setReadTimeout(SOCKET_TIMEOUT);

        httpUrlConnection.setRequestMethod(REQUEST_METHOD_POST);
        httpUrlConnection.setDoInput(true);
        // setDoOutput must be set before getOutputStream, or the connection will not hand out an
        // output stream.
        httpUrlConnection.setDoOutput(true);

        // Getting the output stream opens the connection, so the body is written before connect,
        // which then has nothing left to do.
        OutputStream outputStream = httpUrlConnection.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
        // With no query the body is empty.
        String query = requestUrl.getQuery() == null ? "" : requestUrl.getQuery();
        writer.write(query);
        writer.flush();
        writer.close();
        outputStream.close();

        httpUrlConnection.connect();

        return httpUrlConnection;
    }

    private void checkNetworkStatus(HttpURLConnection urlConnection) throws NetworkException, IOException {

        // getResponseCode sends the request if needed and blocks until the status line arrives,
        // within the read timeout.
        int statusCode = urlConnection.getResponseCode();
        // Only 502, 504, 501 and 403 throw here; other codes of 400 or more, such as 404 or 500,
        // return normally and then fail when getInputStream throws IOException.
        if (statusCode >= ERROR_STATUS_CODE) {
            if (statusCode == HttpURLConnection.HTTP_BAD_GATEWAY) {
                throw new NetworkException("HTTP Bad Gateway", statusCode);
            } else if (statusCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
                throw new NetworkException("HTTP Gateway Timeout.", statusCode);
            } else if (statusCode == HttpURLConnection.HTTP_NOT_IMPLEMENTED) {
                throw new NetworkException("HTTP Not Implemented.", statusCode);
            } else if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                throw new NetworkException("HTTP Forbidden.", statusCode);
            }
        }

    }
    
    
    /**
     * Sends a HEAD request and returns the Content-Type header, or null if the server sends none.
     * This connection gets no user agent or timeouts and is not stored in the field, so disconnect
     * does not close it.
     */
    public String getContentType(String url) throws Exception {
    	
        URL serverUrl = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) serverUrl.openConnection();
        conn.setRequestMethod("HEAD");
        conn.connect();
        return conn.getContentType();
    }

}
