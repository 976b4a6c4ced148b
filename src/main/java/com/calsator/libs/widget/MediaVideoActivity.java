/*
 * Plays videoUrl from the "flashBean" extra in a full-screen VideoView; on completion it posts a
 * MediaVideoEvent with the video-end URLs and finishes.
 */
package com.calsator.libs.widget;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

import com.calsator.libs.bean.FlashBean;
import com.calsator.libs.event.MediaVideoEvent;

import org.greenrobot.eventbus.EventBus;

// Plays the ad's video; MediaAdView.onVideoEvent reports its end.
public class MediaVideoActivity extends Activity implements MediaPlayer.OnCompletionListener {
    private FlashBean flashBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra must be set, as DeepLinkUtils.openVideo does; without it flashBean is null.
        this.flashBean = (FlashBean) getIntent().getSerializableExtra("flashBean");
        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        // The listener is set before playback starts, so a short video cannot end unheard.
        videoView.setOnCompletionListener(this);
        videoView.setVideoURI(Uri.parse(this.flashBean.videoUrl));
        videoView.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The event is posted before finish, so a subscriber hears of the end even though the
        // activity then closes.
        EventBus.getDefault().post(new MediaVideoEvent(this.flashBean.videoEndUrls));
        finish();
    }
}
