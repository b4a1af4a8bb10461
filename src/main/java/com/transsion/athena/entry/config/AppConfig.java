package com.transsion.athena.entry.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import sdk.core.base.log.LogUtils;

/**
 * The server's config of each app, from its answers to per-app uploads.
 */
public class AppConfig {
    private static final AppConfig INSTANCE = new AppConfig();

    private final Map<Integer, JSONObject> configs = new ConcurrentHashMap<>();

    public static AppConfig getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps the config under the app id it names; data without one is dropped.
     */
    public void setServerData(String data) {
        try {
            JSONObject config = new JSONObject(data);
            configs.put(config.getInt("appId"), config);
        } catch (Exception e) {
            LogUtils.LOG.e("server data not read: " + data);
        }
    }

    /**
     * @return the app's config, or null when the server has sent none
     */
    public JSONObject findConfigByAppId(int appId) {
        return configs.get(appId);
    }
}
