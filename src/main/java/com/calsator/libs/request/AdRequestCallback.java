/*
 * Result of one AdRequester call, delivered on the main thread; errorCode is the HTTP status or -1
 * for a network failure.
 */
package com.calsator.libs.request;

public interface AdRequestCallback {
    void onSuccess(int reqId, String jsonData);

    void onError(int reqId, int errorCode, String msg);
}
