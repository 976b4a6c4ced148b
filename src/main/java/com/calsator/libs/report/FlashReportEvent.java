/*
 * Sends tracking requests for one ad type. Each report method picks a URL list from the bean, or
 * takes one directly, and send issues one GET per URL on a new thread. Click and size macros are
 * filled in only when a bean is passed, and advertType only labels the log lines. Calls return at
 * once, with no result and no retry.
 */
package com.calsator.libs.report;

import com.calsator.libs.bean.FlashBean;
import com.calsator.libs.f.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class FlashReportEvent {
    private final int advertType;

    public FlashReportEvent(int advertType) {
        this.advertType = advertType;
    }

    public void reportShow(FlashBean bean) {
        send(bean.showUrls, bean);
    }

    public void reportClick(FlashBean bean) {
        send(bean.clickUrls, bean);
    }

    public void reportDeepLinkSuccess(FlashBean bean) {
        send(bean.deepLinkSuccessUrls, bean);
    }

    public void reportDeepLinkFail(FlashBean bean) {
        send(bean.deepLinkFailUrls, bean);
    }

    /**
     * No bean is passed, so any macros in these URLs are sent as written.
     */
    public void reportAdvertEvent(List<String> urls) {
        send(urls, null);
    }

    public void reportVideoEvent(List<String> urls) {
        send(urls, null);
    }

    // One GET per URL on a background thread; failures are logged and dropped.
    private void send(final List<String> urls, final FlashBean bean) {
        // A null list means no tracking is set for that event, and no thread starts; an empty list
        // starts a thread that sends nothing.
        if (urls == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (String url : urls) {
                    // The bean's fields are read when the thread runs, not when send was called.
                    url = bean == null ? url : MacroReplacer.replace(url, bean);
                    try {
                        // openConnection does not contact the server; getResponseCode sends the
                        // GET and waits for the status, and the body is never read.
                        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                        Logger.debug("FlashReportEvent", "type=" + advertType + " " + connection.getResponseCode() + " " + url);
                        connection.disconnect();
                    } catch (IOException e) {
                        Logger.debug("FlashReportEvent", "type=" + advertType + " failed " + url + ": " + e);
                    }
                }
            }
        }).start();
    }
}
