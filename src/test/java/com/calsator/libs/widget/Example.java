/*
 * Robolectric test that also shows an app's use of MediaAdView. Before each test it starts a
 * StubAdServer on a free local port, points AdRequester at its /ad path and places a fresh
 * MediaAdView in a resumed activity; the class itself is the AdListener, recording each callback
 * in calls. until() polls the main looper against both calls and the server's request log, because
 * reports arrive from background threads. run() walks one ad from load through show, touch and
 * click report to the landing page.
 */
package com.calsator.libs.widget;

import android.app.Activity;
import android.view.MotionEvent;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calsator.libs.R;
import com.calsator.libs.StubAdServer;
import com.calsator.libs.g.AdListener;
import com.calsator.libs.request.AdRequester;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.robolectric.Shadows.shadowOf;

// An app's use of MediaAdView against the stand-in ad server of stubs/; MediaAdViewTest shares its set-up.
@RunWith(RobolectricTestRunner.class)
public class Example implements AdListener {
    /**
     * Listener callbacks in order of arrival; the tests compare its toString, such as "[onAdReady,
     * onAdClose]".
     */
    final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Robolectric records every started activity and service here, read back with
     * getNextStartedActivity and getNextStartedService.
     */
    final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    StubAdServer server;
    MediaAdView view;

    @Before
    public void setUp() throws Exception {
        server = new StubAdServer();
        // Must come before any start call, since AdRequester copies the server URL when a request
        // begins.
        AdRequester.getInstance().setServerUrl(server.url("/ad"));
        // setup() drives the activity through create, start and resume, so the view is attached to
        // a window and gets laid out.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new MediaAdView(activity);
        activity.setContentView(view);
    }

    @After
    public void tearDown() {
        // EventBus.getDefault() is shared by the whole process; unregistering keeps this test's
        // view from receiving events posted by later tests.
        EventBus.getDefault().unregister(view);
        server.stop();
        // Resets Glide's process-wide instance so image loads do not carry over between tests.
        Glide.tearDown();
    }

    @Test
    public void run() throws Exception {
        // Single quotes become double quotes for valid JSON, and HOST becomes the server's base
        // address, so every report URL reaches the local server.
        server.adBody = ("[{'title':'First ad','ldp':'HOST/landing?at=__UP_X__,__UP_Y__','showUrls':['HOST/show'],"
                + "'clickUrls':['HOST/click?down=__DOWN_X__,__DOWN_Y__&up=__UP_X__,__UP_Y__&size=__WIDTH__x__HEIGHT__']},"
                + "{'title':'Second ad'}]").replace('\'', '"').replace("HOST", server.url(""));
        view.start("app", "slot", this);
        until("/show");
        ShadowLooper.idleMainLooper(60, MILLISECONDS); // the view reads its size 50 ms after showing
        System.out.println("title shown: " + ((TextView) view.findViewById(R.id.tv_title)).getText());

        // MotionEvent.obtain takes down time, event time, action, x, y and meta state; these
        // points should come back as down=12,34 and up=56,78.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 12, 34, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 56, 78, 0));
        // The click URL's macros must come back filled, for example "size=320x100" for a view 320
        // wide and 100 high.
        until("/click?down=12,34&up=56,78&size=" + view.getWidth() + "x" + view.getHeight());
        // getNextStartedActivity removes and returns the oldest recorded start, here the landing
        // page.
        System.out.println("landing page opened: " + app.getNextStartedActivity().getDataString());
        System.out.println("listener heard: " + calls);
        System.out.println("stand-in recorded: " + server.requests);
    }

    @Override
    public void onAdReady() {
        calls.add("onAdReady");
    }

    @Override
    public void onAdClick() {
        calls.add("onAdClick");
    }

    @Override
    public void onAdClose() {
        calls.add("onAdClose");
    }

    @Override
    public void onAdError(int code, String msg) {
        calls.add("onAdError " + code);
    }

    // Idles the main looper until the listener calls or recorded requests contain text.
    void until(String text) throws InterruptedException {
        // At most 100 rounds of 50 ms, about five seconds, before giving up with an
        // AssertionError.
        for (int i = 0; i < 100; i++) {
            // Idling runs main-thread work such as AdRequester's posted result; the sleep gives
            // report threads and the server time to record requests.
            ShadowLooper.idleMainLooper();
            // A substring match, so "/show" also matches a longer request line that contains it.
            if ((calls.toString() + server.requests).contains(text)) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("not seen: " + text);
    }
}
