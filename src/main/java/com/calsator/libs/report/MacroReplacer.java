/*
 * Fills placeholders in a report URL with the bean's touch points and view size; with downX 12 and
 * downY 34, "click?d=__DOWN_X__,__DOWN_Y__" becomes "click?d=12,34".
 */
package com.calsator.libs.report;

import com.calsator.libs.bean.FlashBean;

public class MacroReplacer {
    public static String replace(String url, FlashBean bean) {
        if (url == null) {
            return null;
        }
        // String.replace swaps every occurrence, and a URL without placeholders comes back
        // unchanged.
        return url.replace("__DOWN_X__", String.valueOf(bean.downX))
                .replace("__DOWN_Y__", String.valueOf(bean.downY))
                .replace("__UP_X__", String.valueOf(bean.upX))
                .replace("__UP_Y__", String.valueOf(bean.upY))
                .replace("__WIDTH__", String.valueOf(bean.view_width))
                .replace("__HEIGHT__", String.valueOf(bean.view_height));
    }
}
