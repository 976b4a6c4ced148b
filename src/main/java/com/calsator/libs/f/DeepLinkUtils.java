/*
 * Carries out an ad click. canOpen checks whether some app handles a deep link, and openDeepLink
 * opens the first non-empty target among deep link, download and landing page. launchApp starts an
 * app resolved by AdResolver, and openVideo reports the video start and opens the player.
 * Downloads start the service class the caller passes, with the bean as the "flashBean" extra, and
 * failures are reported through FlashReportEvent.
 */
package com.calsator.libs.f;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calsator.libs.bean.FlashBean;
import com.calsator.libs.report.FlashReportEvent;
import com.calsator.libs.widget.MediaVideoActivity;

public class DeepLinkUtils {
    // An empty deep link can be opened: the click then goes to the download or landing page.
    public static boolean canOpen(Context context, String deepLink) {
        return StringUtils.isEmpty(deepLink) || view(deepLink).resolveActivity(context.getPackageManager()) != null;
    }

    public static void openDeepLink(Context context, FlashBean bean, FlashReportEvent reportEvent, Class<?> serviceClass) {
        // Only the first non-empty target is used; with all three empty nothing happens and
        // nothing is reported.
        try {
            if (!StringUtils.isEmpty(bean.deepLink)) {
                context.startActivity(view(bean.deepLink));
            } else if (!StringUtils.isEmpty(bean.downUrl)) {
                context.startService(new Intent(context, serviceClass).putExtra("flashBean", bean));
            } else if (!StringUtils.isEmpty(bean.ldp)) {
                context.startActivity(view(bean.ldp));
            }
        } catch (ActivityNotFoundException e) {
            reportEvent.reportDeepLinkFail(bean);
        }
    }

    public static void launchApp(Context context, FlashBean bean, FlashReportEvent reportEvent, Class<?> serviceClass) {
        // nullToEmpty passes "" rather than null when AdResolver found no package.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(StringUtils.nullToEmpty(bean.packageName));
        // No launch intent means the package is not installed or has no launcher activity; the
        // failure is reported, and the app is downloaded when a download URL exists.
        if (intent == null) {
            reportEvent.reportDeepLinkFail(bean);
            if (!StringUtils.isEmpty(bean.downUrl)) {
                context.startService(new Intent(context, serviceClass).putExtra("flashBean", bean));
            }
            return;
        }
        if (!StringUtils.isEmpty(bean.className)) {
            // This replaces the launcher component with the activity named in the intent: link,
            // keeping the package.
            intent.setClassName(bean.packageName, bean.className);
        }
        if (!StringUtils.isEmpty(bean.deepLink)) {
            intent.setData(Uri.parse(bean.deepLink));
        }
        // NEW_TASK lets the activity start from a non-Activity context such as the application or
        // a service.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        reportEvent.reportDeepLinkSuccess(bean);
    }

    public static void openVideo(Context context, FlashBean bean, FlashReportEvent reportEvent) {
        // The start is reported before the player opens; its end comes later through
        // MediaVideoEvent.
        reportEvent.reportVideoEvent(bean.videoStartUrls);
        context.startActivity(new Intent(context, MediaVideoActivity.class).putExtra("flashBean", bean)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
