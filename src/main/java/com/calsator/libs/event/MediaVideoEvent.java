/*
 * EventBus message with the video-end report URLs, posted by MediaVideoActivity when playback
 * completes.
 */
package com.calsator.libs.event;

import java.util.List;

public class MediaVideoEvent {
    private final List<String> data;

    public MediaVideoEvent(List<String> data) {
        this.data = data;
    }

    public List<String> getData() {
        return this.data;
    }
}
