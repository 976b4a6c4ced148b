/*
 * EventBus message pairing an ad type with report URLs; MediaService posts one when a download
 * starts and another when it ends.
 */
package com.calsator.libs.event;

import java.util.List;

public class AdvertEvent {
    private final int type;
    private final List<String> data;

    public AdvertEvent(int type, List<String> data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return this.type;
    }

    public List<String> getData() {
        return this.data;
    }
}
