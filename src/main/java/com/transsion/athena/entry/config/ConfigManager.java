package com.transsion.athena.entry.config;

import org.json.JSONObject;

import sdk.core.base.log.LogUtils;

/**
 * The config the server sends with its answer to a full upload.
 */
public class ConfigManager {
    private static final ConfigManager INSTANCE = new ConfigManager();

    private volatile int reportMode = 1;
    private volatile long updateTime = 0L;

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    /**
     * 1 and 2 upload all stored events; any other mode uploads per app id.
     */
    public int getReportMode() {
        return reportMode;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * Reads "reportMode"; empty or bad data keeps the mode in force.
     */
    public void setConfig(String data) {
        try {
            reportMode = new JSONObject(data).getInt("reportMode");
        } catch (Exception e) {
            LogUtils.LOG.e("config not read: " + data);
        }
    }
}
