/*
 * Each start reads the "flashBean" extra and runs a thread that posts a download-start
 * AdvertEvent, copies downUrl into the app's files directory, posts a download-end AdvertEvent,
 * opens the package installer on the file and then stops itself for that start. Reporting goes
 * through EventBus, so an AdvertEvent subscriber does the reporting.
 */
package com.calsator.libs.service;

import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.calsator.libs.bean.FlashBean;
import com.calsator.libs.event.AdvertEvent;
import com.calsator.libs.f.Logger;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

// Downloads the ad's app and hands it to the package installer.
public class MediaService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound; it only runs through startService.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final FlashBean bean = (FlashBean) intent.getSerializableExtra("flashBean");
        new Thread(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new AdvertEvent(bean.advertType, bean.downloadStartUrls));
                // The name comes from the URL's hashCode, so the same URL always writes the same
                // file, overwriting an earlier download; a negative hash gives a name like
                // "-42.apk".
                File file = new File(getFilesDir(), bean.downUrl.hashCode() + ".apk");
                // try-with-resources closes both streams whether the copy finishes or fails.
                try (InputStream in = new URL(bean.downUrl).openStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                    // The end event and the installer follow only a complete copy; after a failure
                    // neither happens and the failure is only logged.
                    EventBus.getDefault().post(new AdvertEvent(bean.advertType, bean.downloadEndUrls));
                    // ACTION_VIEW with the APK MIME type asks the installer to open the file;
                    // NEW_TASK is needed because a service is not an activity.
                    startActivity(new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (IOException | ActivityNotFoundException e) {
                    Logger.debug("MediaService", "download failed: " + bean.downUrl + " " + e);
                }
                // stopSelf(startId) stops the service only if no later start has arrived, so one
                // finished download does not stop another still running.
                stopSelf(startId);
            }
        }).start();
        // If the process is killed the service is not restarted, so onStartCommand never runs
        // again without the bean extra.
        return START_NOT_STICKY;
    }
}
