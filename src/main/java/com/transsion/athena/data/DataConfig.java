package com.transsion.athena.data;

import sdk.core.base.log.LogUtils;

/**
 * The settings that EventWorker reads at start, and where events go.
 */
public class DataConfig {
    public static String configT;
    public static String configO;
    public static String configC;
    public static String configG;
    public static String configU;
    public static String configFd;
    public static String configFe;
    public static String configFc;

    /** The AES key that stored events are encrypted with. */
    public static byte[] encryptKey;
    public static boolean enabled = true;
    /** Where stored events are posted. */
    public static String uploadUrl;

    private static final Tracker TRACKER = new Tracker();

    public static Tracker getTracker() {
        return TRACKER;
    }

    /**
     * Logs the steps an event goes through.
     */
    public static class Tracker {
        public void step(long tid, int step, String msg) {
            LogUtils.LOG.i("step " + step + " of track " + tid + ": " + msg);
        }
    }
}
