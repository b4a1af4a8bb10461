package com.transsion.ga;

import android.content.Context;

import com.transsion.athena.entry.Track;
import com.transsion.core.CoreUtil;

/**
 * The app's entry to the event worker.
 */
public class Athena {
    /**
     * Starts the worker; call once, with any context of the app, before track.
     */
    public static void init(Context context) {
        CoreUtil.init(context);
        EventWorker.getInstance();
    }

    public static void track(int appId, String event) {
        EventWorker.getInstance().enqueueTrack(new Track(appId, event));
    }

    /**
     * Stores and uploads what is pending, after the worker's delay.
     */
    public static void flush() {
        EventWorker.getInstance().scheduleFlush();
    }
}
