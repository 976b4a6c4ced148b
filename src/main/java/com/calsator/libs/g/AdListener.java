/*
 * Callbacks an app gets for an ad's life; the tests see onAdError with 1001 for no ad and with the
 * HTTP status, such as 500, for a failed request.
 */
package com.calsator.libs.g;

public interface AdListener {
    void onAdReady();

    void onAdClick();

    void onAdClose();

    void onAdError(int code, String msg);
}
