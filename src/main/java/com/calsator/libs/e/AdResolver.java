/*
 * Turns an "intent:" deep link into a package, a class and a data URI with Intent.parseUri and
 * passes them to the callback on the caller's thread. applyResult then stores them in the bean,
 * replacing the deep link with the plain data URI that DeepLinkUtils.launchApp sets on the launch
 * intent.
 */
package com.calsator.libs.e;

import android.content.ComponentName;
import android.content.Intent;

import com.calsator.libs.bean.FlashBean;

import java.net.URISyntaxException;

public class AdResolver {
    public interface AdResolveCallback {
        void onSuccess(String packageName, String cls, String data);

        void onFail();
    }

    // Only a deep link in "intent:" form has to be resolved.
    public static boolean needsResolve(FlashBean bean) {
        return bean.deepLink != null && bean.deepLink.startsWith("intent:");
    }

    public static void resolve(FlashBean bean, AdResolveCallback callback) {
        try {
            Intent intent = Intent.parseUri(bean.deepLink, Intent.URI_INTENT_SCHEME);
            ComponentName component = intent.getComponent();
            String packageName = intent.getPackage();
            if (packageName == null && component != null) {
                packageName = component.getPackageName();
            }
            callback.onSuccess(packageName, component == null ? null : component.getClassName(), intent.getDataString());
        } catch (URISyntaxException e) {
            callback.onFail();
        }
    }

    public static FlashBean applyResult(FlashBean bean, String packageName, String cls, String data) {
        bean.packageName = packageName;
        bean.className = cls;
        bean.deepLink = data;
        return bean;
    }
}
