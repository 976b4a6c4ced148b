/*
 * Tests that inherit Example's set-up, tear-down and listener and check MediaAdView by its
 * outcomes: rendered texts and views, listener call order, request lines recorded by StubAdServer,
 * and activities and services recorded by Robolectric. ad() builds a bean through
 * FlashBean.parseJson from relaxed JSON with unquoted keys and single quotes, which the lenient
 * org.json parser accepts, with HOST replaced by the server address. click() shows an ad, clicks
 * its main layout and waits for a given report.
 */
package com.calsator.libs.widget;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsator.libs.R;
import com.calsator.libs.bean.FlashBean;
import com.calsator.libs.event.AdvertEvent;
import com.calsator.libs.service.MediaService;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.util.Collections;
import java.util.Scanner;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// The jobs, on the example's set-up and listener.
public class MediaAdViewTest extends Example {
    // The creative type picks the layout, show URLs are hit, a null ad is NO_DATA; close.
    @Test
    public void showAdRendersByCreativeType() throws Exception {
        // A duration of 65 seconds gives 65 / 60 = 1 and 65 % 60 = 5, shown as "01:05".
        view.showAd(ad("{creativeType:8,videoDuration:65,showUrls:['HOST/show']}"), this);
        assertEquals("01:05", text(R.id.tv_time));
        until("/show");
        // Type 5 has a third picture and no time label, so a second showAd replaces the video
        // layout rather than adding to it.
        view.showAd(ad("{creativeType:5}"), this);
        assertNotNull(view.findViewById(R.id.iv_pic3));
        assertNull(view.findViewById(R.id.tv_time));
        view.findViewById(R.id.iv_close).performClick();
        // A null ad gives onAdError with NO_DATA's 1001.
        view.showAd(null, this);
        assertEquals("[onAdReady, onAdReady, onAdClose, onAdError 1001]", calls.toString());
    }

    // The first ad is shown and the size reaches the server; a cached ad renders again without
    // a request; empty, malformed and failed answers are errors.
    @Test
    public void startLoadsFirstAd() throws Exception {
        server.adBody = "[{title:'First'},{title:'Second'}]";
        // This form of start passes true and a 320x100 size.
        view.start("app", "slot", this, true, 320, 100);
        // The size goes into the request unchanged, next to the app and placement ids.
        until("/ad?appId=app&placementId=slot&width=320&height=100");
        until("onAdReady");
        assertEquals("First", text(R.id.tv_title));
        // The server would now answer with no ads, so a second onAdReady instead of an error shows
        // that the earlier ad was reused.
        server.adBody = "[]";
        view.start("app", "slot", this, true, 320, 100);
        // The sleep and idle leave time for any stray request result to arrive, so an unwanted
        // callback would show up in calls.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertEquals("[onAdReady, onAdReady]", calls.toString());
        // "[]" parses to an empty list and "not json" to null, and the test expects NO_DATA's 1001
        // for both.
        for (String body : new String[]{"[]", "not json"}) {
            calls.clear();
            server.adBody = body;
            view.start("app", "slot", this);
            until("onAdError 1001");
        }
        // A 500 answer goes through onError with the HTTP status as code, which the view passes on
        // as onAdError 500.
        server.adStatus = 500;
        view.start("app", "slot", this);
        until("onAdError 500");
    }

    // The measured size is stored on the ad; the height mode picks the big picture's scaling.
    @Test
    public void measuredSizeAndScaleType() throws Exception {
        // First a fixed 300-pixel height, then WRAP_CONTENT, which is -2; the width of -1 is
        // MATCH_PARENT.
        for (int height : new int[]{300, FrameLayout.LayoutParams.WRAP_CONTENT}) {
            view.setLayoutParams(new FrameLayout.LayoutParams(-1, height));
            // Idling applies the new layout params before the ad is shown.
            ShadowLooper.idleMainLooper();
            FlashBean bean = ad("{}");
            view.showAd(bean, this);
            // Long enough for the view's delayed read of its size into the bean.
            ShadowLooper.idleMainLooper(60, MILLISECONDS);
            // Comparing "height x width" strings checks both values in one assertion.
            assertEquals(view.getMeasuredHeight() + "x" + view.getMeasuredWidth(), bean.view_height + "x" + bean.view_width);
            ImageView picture = view.findViewById(R.id.iv_pic);
            // height > 0 holds only for 300, since WRAP_CONTENT is negative; a fixed height gives
            // FIT_XY and a wrapped one FIT_CENTER.
            assertEquals(height > 0 ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.FIT_CENTER, picture.getScaleType());
        }
    }

    // Video, an intent: deep link installed or not, a plain deep link handled or not, a download.
    @Test
    public void clickBranches() throws Exception {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName main = new ComponentName("com.example", "com.example.Main");
        packages.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, filter);
        filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("app");
        packages.addIntentFilterForActivity(main, filter);

        // A video ad opens the player and reports /video, the start URL sent by
        // DeepLinkUtils.openVideo.
        click("{creativeType:8,videoUrl:'HOST/v.mp4',videoStartUrls:['HOST/video'],videoEndUrls:['HOST/vend']}", "/video");
        // The player is built from the intent the click recorded, so it reads the same bean extra.
        MediaVideoActivity player = Robolectric.buildActivity(MediaVideoActivity.class, app.getNextStartedActivity()).setup().get();
        // The player ignores its MediaPlayer argument, so null is enough here.
        player.onCompletion(null); // the video's end is reported
        assertTrue(player.isFinishing());
        until("/vend");
        click("{deepLink:'intent://a#Intent;scheme=app;component=com.example/.Deep;end',deepLinkSuccessUrls:['HOST/ok1']}", "/ok1");
        Intent launched = app.getNextStartedActivity();
        // flattenToShortString shortens com.example.Deep back to ".Deep", showing the resolved
        // class replaced the launcher activity.
        assertEquals("com.example/.Deep app://a", launched.getComponent().flattenToShortString() + " " + launched.getData());
        // com.absent is not installed, so launchApp reports the failure and, having a download
        // URL, starts the download service.
        click("{deepLink:'intent://a#Intent;scheme=app;package=com.absent;end',downUrl:'HOST/a.apk',deepLinkFailUrls:['HOST/fail1']}", "/fail1");
        assertNotNull(app.getNextStartedService());
        // A plain link needs no resolving; the "app" scheme filter handles it and the success URL
        // is expected.
        click("{deepLink:'app://b',deepLinkSuccessUrls:['HOST/ok2']}", "/ok2");
        assertEquals("app://b", app.getNextStartedActivity().getDataString());
        // Nothing handles the "none" scheme, so the failure URL is expected.
        click("{deepLink:'none://c',deepLinkFailUrls:['HOST/fail2']}", "/fail2");
        // With only a download URL no report is expected, so the wait is for onAdClick; the click
        // starts the service and no activity.
        click("{downUrl:'HOST/b.apk'}", "onAdClick");
        assertNotNull(app.getNextStartedService());
        assertNull(app.getNextStartedActivity());
    }

    // Download events are reported, also after re-attaching; other ad types are not.
    @Test
    public void reportsDownloadEvents() throws Exception {
        // Removing and re-adding the view detaches and attaches it, and the download reports must
        // still arrive afterwards.
        FrameLayout parent = (FrameLayout) view.getParent();
        parent.removeView(view);
        parent.addView(view);
        // The JSON has no advertType, so the bean's type is 0.
        FlashBean bean = ad("{downUrl:'HOST/download/app.apk',downloadStartUrls:['HOST/start'],downloadEndUrls:['HOST/end']}");
        view.showAd(bean, this);
        // Type 7 differs from the shown ad's type 0, and the count of /start requests below shows
        // whether it was reported.
        EventBus.getDefault().post(new AdvertEvent(7, bean.downloadStartUrls));
        // startCommand(0, 1) passes flags 0 and startId 1; the download runs on the service's own
        // thread.
        Robolectric.buildService(MediaService.class, new Intent().putExtra("flashBean", bean)).create().startCommand(0, 1);
        until("/start");
        until("/end");
        // Exactly one /start, the one from MediaService's event, proves the type-7 post was not
        // reported.
        assertEquals(1, Collections.frequency(server.requests, "/start"));
        // The download is the only file in the app's files directory.
        File apk = RuntimeEnvironment.getApplication().getFilesDir().listFiles()[0];
        // The server answers /download/ paths with the text "APK FILE", so the file holds exactly
        // what was served.
        assertEquals("APK FILE", new Scanner(apk).nextLine());
        // The installer is opened with the APK MIME type set by MediaService.
        assertEquals("application/vnd.android.package-archive", app.getNextStartedActivity().getType());
    }

    private FlashBean ad(String json) {
        // The JSON is wrapped as a one-element array and the first bean taken; a parse failure
        // gives null and fails here.
        return FlashBean.parseJson("[" + json.replace("HOST", server.url("")) + "]").get(0);
    }

    private void click(String json, String hit) throws InterruptedException {
        view.showAd(ad(json), this);
        view.findViewById(R.id.layout_main).performClick();
        until(hit);
    }

    private String text(int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
