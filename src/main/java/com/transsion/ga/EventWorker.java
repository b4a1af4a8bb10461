/*
 * Runs tracking work on a single background handler thread: tracked events, store flushes, upload
 * dispatch and incoming config JSON all arrive as messages and are handled in order by
 * handleMessage. The constructor restores a built-in config into DataConfig, loads or creates a
 * persisted encryption key, creates the EventStore and then queues an init message that triggers
 * the first upload attempt. Event messages share a flushPending flag and the delay field, so
 * bursts of tracks lead to one delayed flush rather than one flush per event.
 */
package com.transsion.ga;

import sdk.core.base.log.LogUtils;
import sdk.core.base.net.HttpClient;
import sdk.core.base.net.NetworkState;
import sdk.core.base.util.HexUtils;
import sdk.core.data.prefs.PrefsStore;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;

import com.transsion.athena.data.AppIdList;
import com.transsion.athena.data.DataConfig;
import com.transsion.athena.data.store.EventStore;
import com.transsion.athena.entry.Track;
import com.transsion.athena.entry.config.AppConfig;
import com.transsion.athena.entry.config.ConfigManager;
import com.transsion.core.CoreUtil;

import java.io.File;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * @Description: 在后台线程中处理埋点事件与配置消息
 */
@RequiresApi(api = 3)
public class EventWorker implements Handler.Callback {

    /**
     * True while a MSG_FLUSH_EVENT is queued; cleared when it runs so the next track can schedule
     * another.
     */
    private boolean flushPending = false;
    private HttpClient scheduler = null;
    private static final Object LOCK = new Object();
    private static EventWorker instance;
    private Handler handler;
    private EventStore store;
    private String cacheDir;
    /**
     * Volatile because isIdle reads it from other threads while the handler thread writes it.
     */
    private volatile boolean handling = false;
    /**
     * Only changed on the handler thread, so the unsynchronized increment sees no concurrent
     * writes.
     */
    private static int messageCount = 0;


    private EventWorker() {
        HandlerThread thread = new HandlerThread("Athena Worker");
        thread.start();
        handler = new Handler(thread.getLooper(), this);

        // The client is bound to the worker's handler, and dispatch checks whether it is busy
        // before starting a full upload.
        scheduler = new HttpClient(handler);
        cacheDir = CoreUtil.getContext().getFilesDir() + File.separator + "cache" + File.separator;

        File cacheFile = new File(cacheDir);
        if (!cacheFile.exists()) {
            cacheFile.mkdirs();
        }

        byte[] bytes = HexUtils.decode("63D4BEBEBC6ABCA4BC7A6BB16A796B6AB06B767D72726A6C65B07B6F71BCB2D4BEBEBC6FBCA4BC7A6BB06B767D72726A6C65B07B6F71BCB2D4BEBEBC7BBCA4BCAF726F777B6F7078AF68ACAF696E726F7D7A7B6F7078BCB2D4BEBEBC77BCA4BCAF726F777B6F7078AF68ADAF6B797B6C796ABCB2D4BEBEBC69BCA4BCAF7D6A7679707DAF7B76797B736E6F75706AAF68ADAF696E726F7D7ABCB2D4BEBEBC787BBCA4BC68AEAC7BBCB2D4BEBEBC787ABCA4BC68AEAC7ABCB2D4BEBEBC7879BCA4BC68AEAC79BCD461");
        // 还原内置配置的字节
        for (int index = 0; index < bytes.length; index++) {
            // Replaces each byte with 222 minus its value to turn the hex table back into JSON
            // text.
            bytes[index] = (byte) (222 - (char) bytes[index]);
        }
        String config = new String(bytes);

        try {
            if (!TextUtils.isEmpty(config)) {
                // getString throws on a missing key, so a missing entry leaves it and every later
                // field unset and skips the key setup; the catch only logs.
                JSONObject object = new JSONObject(config);
                DataConfig.configT = object.getString("t");
                DataConfig.configO = object.getString("o");
                DataConfig.configC = object.getString("c");
                DataConfig.configG = object.getString("g");
                DataConfig.configU = object.getString("u");
                DataConfig.configFd = object.getString("fd");
                DataConfig.configFe = object.getString("fe");
                DataConfig.configFc = object.getString("fc");

                String ea = PrefsStore.getInstance(CoreUtil.getContext()).getString("athena_ea");
                // The key is generated once and stored in preferences, so later runs reuse the
                // same key.
                if (TextUtils.isEmpty(ea)) {
                    ea = HexUtils.generateKey();
                    PrefsStore.getInstance(CoreUtil.getContext()).putString("athena_ea", ea);
                }
                DataConfig.encryptKey = HexUtils.decode(ea);
            }
        } catch (Exception e) {
            LogUtils.LOG.e(Log.getStackTraceString(e));
        }

        // store is assigned before MSG_INIT is sent, so the first dispatch can upload stored events.
        store = new EventStore();
        handler.sendEmptyMessage(MSG_INIT);
    }

    private static final int MSG_PUSH_JSON = 0x130;
    private static final int MSG_CONFIG_JSON = 0x131;

    private static final int MSG_FLUSH_STORE = 0x12C;
    private static final int MSG_FLUSH_EVENT = 0x12A;
    private static final int MSG_TRACK = 0x12E;
    private static final int MSG_INIT = 0x12F;
    /**
     * Milliseconds before a flush runs; zero or less makes tracks flush at once.
     */
    private int delay = 1000;

    /**
     * The first caller builds the worker under LOCK, which starts the thread and queues MSG_INIT
     * exactly once.
     */
    public static EventWorker getInstance() {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new EventWorker();
            }
        }
        return instance;
    }

    /*
     * msg put and dispatch block
     */

    private void dispatch() {
        if (!DataConfig.enabled) return;
        boolean canUpload = false;
        int strategy = ConfigManager.getInstance().getReportMode();
        if (strategy == 1 || strategy == 2) {
            canUpload = true;
        }
        // Report mode 1 or 2 uploads everything, but only when the client is not busy, so a
        // running upload is not started again.
        if (canUpload) {
            if (scheduler != null && !scheduler.isBusy()) {
                store.uploadAll();
            }
        } else {
            // 只上报第一个没有服务器配置的 appId
            Iterator<Integer> iterator = AppIdList.getAppIds().iterator();
            // Only the first app id without a server config is uploaded per call; with ids 5 and 7
            // where only 5 has a config, only 7 is sent.
            while (iterator.hasNext()) {
                Integer id = iterator.next();
                if (null == AppConfig.getInstance().findConfigByAppId(id.intValue())) {
                    store.uploadByAppId(id.intValue());
                    return;
                }
            }
        }
    }

    /*
     * Event Track
     */

    void enqueueTrack(Track track) {
        Message msg = handler.obtainMessage();
        msg.what = MSG_TRACK;
        msg.obj = track;
        // Sent to the front so tracks are handled before queued flushes; several tracks queued
        // before the thread runs are handled newest first.
        handler.sendMessageAtFrontOfQueue(msg);
    }

    void scheduleFlush() {
        // Removing the pending flush debounces calls: five calls within the delay give a single
        // flush, delay ms after the last one.
        handler.removeMessages(MSG_FLUSH_STORE);
        Message msg = handler.obtainMessage();
        msg.what = MSG_FLUSH_STORE;
        handler.sendMessageDelayed(msg, delay);
    }

    @Override
    public boolean handleMessage(Message msg) {
        handling = true;
        switch (msg.what) {
            case MSG_FLUSH_STORE: {
                // Network state is refreshed before dispatch so the upload decision uses the
                // current connection.
                NetworkState.refresh();
                store.flush(-1);
                dispatch();
            }
            break;
            case MSG_INIT:
                // Uploads events already held in the store as soon as the thread starts.
                dispatch();
                break;
            case MSG_FLUSH_EVENT: {
                store.flush(-1);
                flushPending = false;
            }
            break;
            case MSG_TRACK: {
                dispatch();
                Track track = (Track) msg.obj;
                // Logs at counts 0, 100, 200 and so on.
                if ((messageCount % 100) == 0) {
                    LogUtils.LOG.i("----Count = " + messageCount);
                }
                messageCount++;
                DataConfig.getTracker().step(track.getTid(), 102, "tid:" + track.getTid());
                store.add(track);

                if (!flushPending) {
                    // The first track in a burst schedules a flush after delay; later tracks in
                    // that window are only added to the store.
                    if (delay > 0) {
                        handler.removeMessages(MSG_FLUSH_EVENT);
                        Message flush = handler.obtainMessage();
                        flush.what = MSG_FLUSH_EVENT;
                        handler.sendMessageDelayed(flush, delay);
                        flushPending = true;
                    } else {
                        store.flush(-1);
                    }
                }
            }
            break;
            case MSG_PUSH_JSON: {
                String data = (String) msg.obj;
                LogUtils.LOG.i("get Push Json:" + data);
                LogUtils.LOG.json(data);
                AppConfig.getInstance().setServerData(data);
            }
            break;
            case MSG_CONFIG_JSON: {
                String data = (String) msg.obj;
                LogUtils.LOG.json(data);
                // The update time is stamped only for non-empty data, yet setConfig still receives
                // empty or null data.
                if (!TextUtils.isEmpty(data)) {
                    ConfigManager.getInstance().setUpdateTime(System.currentTimeMillis());
                }
                ConfigManager.getInstance().setConfig(data);
            }
            break;
        }
        handling = false;
        // Returning false lets the Handler also run its own handleMessage after this callback.
        return false;
    }


    void setDelay(int delay) {
        // Applies only to flushes scheduled after the call; messages already queued keep their old
        // delay.
        this.delay = delay;
    }

    public boolean isIdle() {
        return !handling;
    }

    public HttpClient getScheduler() {
        return scheduler;
    }
}
