/*
 * Holds one event with a process-wide sequence number and its creation time, and turns it into the
 * JSON that EventStore encrypts and stores.
 */
package com.transsion.athena.entry;

import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One tracked event of an app.
 */
public class Track {
    private static final AtomicLong SEQUENCE = new AtomicLong();

    /**
     * incrementAndGet keeps numbers unique across threads; the first Track built gets 1.
     */
    private final long tid = SEQUENCE.incrementAndGet();
    /**
     * Taken when the Track is built, not when it is stored or uploaded.
     */
    private final long time = System.currentTimeMillis();
    private final int appId;
    private final String event;

    public Track(int appId, String event) {
        this.appId = appId;
        this.event = event;
    }

    /**
     * @return the track's number, counted from 1 in this process
     */
    public long getTid() {
        return tid;
    }

    public int getAppId() {
        return appId;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("tid", tid).put("appId", appId).put("event", event).put("time", time);
    }
}
