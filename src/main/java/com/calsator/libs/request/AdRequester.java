/*
 * Process-wide singleton that fetches ad JSON. loadMediaAd numbers the request, does a GET on a
 * new thread with the URL-encoded app and placement ids plus width and height, and posts the
 * outcome to the main looper, so callbacks run on the UI thread. setServerUrl has to be called
 * before loading; a later change affects only later requests.
 */
package com.calsator.libs.request;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

public class AdRequester {
    private static final AdRequester INSTANCE = new AdRequester();

    private String serverUrl;
    /**
     * Counts requests; the pre-increment in loadMediaAd makes the first id 1, the next 2, and each
     * callback gets the id of its own call.
     */
    private int reqId;

    public static AdRequester getInstance() {
        return INSTANCE;
    }

    // The ad server's address; there is no built-in one.
    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public void loadMediaAd(final String appId, final String placementId, final int width, final int height,
                            final AdRequestCallback callback) {
        final int reqId = ++this.reqId;
        // Copied before the thread starts, so a later setServerUrl does not change a request
        // already under way.
        final String serverUrl = this.serverUrl;
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code;
                String body;
                try {
                    // With appId "app", placementId "slot" and a 320x100 size this requests
                    // "<server>?appId=app&placementId=slot&width=320&height=100". A null server
                    // URL gives "null?..." which has no protocol and ends in the IOException
                    // branch.
                    HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl
                            + "?appId=" + URLEncoder.encode(appId, "UTF-8")
                            + "&placementId=" + URLEncoder.encode(placementId, "UTF-8")
                            + "&width=" + width + "&height=" + height).openConnection();
                    code = connection.getResponseCode();
                    // For a non-200 answer the body passed on is the status line's reason text,
                    // not the response content.
                    body = connection.getResponseMessage();
                    if (code == HttpURLConnection.HTTP_OK) {
                        // The "\A" delimiter makes next() return the whole stream as one token; an
                        // empty body has no token and becomes "".
                        Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
                        body = scanner.hasNext() ? scanner.next() : "";
                    }
                } catch (IOException e) {
                    // -1 marks a failure with no HTTP status, such as a refused connection, and
                    // the exception message becomes the error text.
                    code = -1;
                    body = e.getMessage();
                }
                final int status = code;
                final String result = body;
                // Posting to the main looper runs the callback on the UI thread; Robolectric tests
                // must idle that looper to see it.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Only 200 counts as success, so 204 or any other 2xx status goes to
                        // onError.
                        if (status == HttpURLConnection.HTTP_OK) {
                            callback.onSuccess(reqId, result);
                        } else {
                            callback.onError(reqId, status, result);
                        }
                    }
                });
            }
        }).start();
    }
}
