/*
 * Performs HTTP GET and POST requests with HttpURLConnection and always returns a ResourceData
 * instead of throwing. Both fetch methods reject URLs that are not http or https. They then apply
 * 10-second timeouts, no caching and a gzip Accept-Encoding, and hand the connection to
 * readResponse. readResponse returns a 2xx body as text or bytes depending on the content type,
 * follows a 3xx Location with a new GET, and returns only the status for other codes. Any
 * throwable yields a ResourceData holding just the URL, and the finally blocks close the error
 * stream and disconnect.
 */
package com.elvovia.ad;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

final class HttpFetcher implements AdResourceFetcher {
    private static final String TAG = AdResourceFetcher.class.getName();
    private final Context context;
    HttpFetcher(Context context) {
        this.context = context;
    }
    private ResourceData readResponse(String url, HttpURLConnection urlConnection) throws IOException {

        int responseCode = urlConnection.getResponseCode();

        if (200 <= responseCode && responseCode < 300) {

            String contentType = urlConnection.getContentType();

            final byte[] payload;

            // The body is gunzipped only when Content-Encoding mentions gzip, which pairs with the
            // Accept-Encoding header set in configure.
            if (isGzipEncoded(urlConnection)) {
                payload = readAll(new GZIPInputStream(urlConnection.getInputStream()));
            } else {
                payload = readAll(urlConnection.getInputStream());
            }
            // Text-like types are decoded as UTF-8 whatever charset parameter they carry; for
            // example, "application/json; charset=utf-8" becomes a String. Any other type, or a
            // missing one, keeps the raw bytes.
            if (contentType != null && (contentType.contains("text/") || contentType.contains("javascript") || contentType.contains("ecmascript") || contentType.contains("application/json"))) {
                return new ResourceData(url, responseCode, contentType,  new String(payload, Charsets.UTF8));
            }
            return new ResourceData(url, responseCode, contentType, payload);

        } else if (300 <= responseCode && responseCode < 400) {

            String location = urlConnection.getHeaderField("Location");
            if (location == null) {
                return new ResourceData(url, responseCode);
            }
            // A relative Location is resolved against the request URL before the request is
            // repeated.
            URL newUrl = new URL(new URL(url), location);
            // The redirect is always fetched as a GET through fetch(String), so a POST body is not
            // sent again.
            return fetch(newUrl.toString());

        } else {

            return new ResourceData(url, responseCode);

        }
    }
    private static void configure(HttpURLConnection urlConnection) {
        urlConnection.setConnectTimeout(10 * 1000);
        urlConnection.setReadTimeout(10 * 1000);
        urlConnection.setUseCaches(false);

        urlConnection.setDoInput(true);

        urlConnection.setRequestProperty(
            "Accept-Encoding",
            "gzip");
    }
    private static byte[] readAll(InputStream inputStream) throws IOException {

        final ByteArrayOutputStream baos = new ByteArrayOutputStream();

        byte[] buf = new byte[16*1024];
        int bytesRead;
        // Reading stops when read returns 0 or -1, and the stream is closed here rather than in a
        // finally block.
        while ((bytesRead = inputStream.read(buf)) > 0) {
            baos.write(buf, 0, bytesRead);
        }
        inputStream.close();
        baos.flush();
        return baos.toByteArray();

    }
    private static boolean isGzipEncoded(HttpURLConnection urlConnection) {

        String contentEncoding = urlConnection.getContentEncoding();
        return contentEncoding != null && contentEncoding.contains("gzip");

    }
    @Override
    public final ResourceData fetch(String url) {

        HttpURLConnection urlConnection = null;

        try {

            // https と http のみを許可。
            if (! url.startsWith("http://") && ! url.startsWith("https://")) {
                // A rejected scheme gets the same URL-only result as a failed request.
                return new ResourceData(url);
            }

            urlConnection = (HttpURLConnection) new URL(url).openConnection();

            configure(urlConnection);

            urlConnection.connect();

            return readResponse(url, urlConnection);

        } catch (Throwable e) {

            new StringBuilder("get ")
                .append(url)
                .append(" failed");

            return new ResourceData(url);

        } finally {

            if (urlConnection != null) {

                // Closing the error stream before disconnect releases any unread error body.
                InputStream errorStream = urlConnection.getErrorStream();
                if (errorStream != null) {
                    try {
                        errorStream.close();
                    } catch (IOException e) {
                        // IGNORE
                    }
                }

                urlConnection.disconnect();

            }

        }
    }

    @Override
    public final ResourceData fetch(String url, String body) {

        new StringBuilder("send: ")
            .append(url)
            .append(" with body ")
            .append(body);

        HttpURLConnection urlConnection = null;

        try {

            // https と http のみを許可。
            if (! url.startsWith("http://") && ! url.startsWith("https://")) {
                return new ResourceData(url);
            }

            urlConnection = (HttpURLConnection) new URL(url).openConnection();

            configure(urlConnection);

            // This must come before the output stream is requested so that the request is sent as
            // a POST with a body.
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);

            // The body is written before readResponse asks for the status code, which is what
            // sends the request.
            urlConnection.getOutputStream().write(body.getBytes(Charsets.UTF8));

            return readResponse(url, urlConnection);

        } catch (Throwable e) {

            new StringBuilder("post ")
                .append(url)
                .append(" failed");

            return new ResourceData(url);

        } finally {

            if (urlConnection != null) {

                InputStream errorStream = urlConnection.getErrorStream();
                if (errorStream != null) {
                    try {
                        errorStream.close();
                    } catch (IOException e) {
                        // IGNORE
                    }
                }

                urlConnection.disconnect();

            }

        }
    }
}
