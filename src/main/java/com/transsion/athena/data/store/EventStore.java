package com.transsion.athena.data.store;

import android.util.Base64;
import android.util.Log;

import com.transsion.athena.data.AppIdList;
import com.transsion.athena.data.DataConfig;
import com.transsion.athena.entry.Track;
import com.transsion.core.CoreUtil;
import com.transsion.ga.EventWorker;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

import sdk.core.base.log.LogUtils;

/**
 * Keeps tracked events until they are uploaded: pending in memory, then stored in filesDir/cache/,
 * one event a line, AES-encrypted with DataConfig.encryptKey.
 */
public class EventStore {
    // EventWorker's message ids for the server's answers.
    private static final int MSG_PUSH_JSON = 0x130;
    private static final int MSG_CONFIG_JSON = 0x131;

    private final List<Track> pending = new ArrayList<>();

    public void add(Track track) {
        pending.add(track);
        AppIdList.add(track.getAppId());
    }

    /**
     * Stores the first count pending events, or all of them for -1.
     */
    public void flush(int count) {
        List<Track> tracks = pending.subList(0, count < 0 ? pending.size() : Math.min(count, pending.size()));
        try (FileOutputStream out = new FileOutputStream(file(), true)) {
            Cipher cipher = cipher(Cipher.ENCRYPT_MODE);
            for (Track track : tracks) {
                byte[] encrypted = cipher.doFinal(track.toJson().toString().getBytes(StandardCharsets.UTF_8));
                out.write((Base64.encodeToString(encrypted, Base64.NO_WRAP) + "\n").getBytes(StandardCharsets.UTF_8));
            }
            tracks.clear();
        } catch (Exception e) {
            LogUtils.LOG.e(Log.getStackTraceString(e));
        }
    }

    /**
     * Posts every stored event; the server's answer comes back as MSG_CONFIG_JSON.
     */
    public void uploadAll() {
        upload(null, MSG_CONFIG_JSON);
    }

    /**
     * Posts the stored events of one app; the server's answer comes back as MSG_PUSH_JSON.
     */
    public void uploadByAppId(int appId) {
        upload(appId, MSG_PUSH_JSON);
    }

    /**
     * Posts the stored events of appId, or all for null, and drops them once the post succeeded.
     */
    private void upload(Integer appId, int what) {
        try {
            File file = file();
            List<String> kept = new ArrayList<>();
            JSONArray events = new JSONArray();
            if (file.exists()) {
                Cipher cipher = cipher(Cipher.DECRYPT_MODE);
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    JSONObject event = new JSONObject(new String(cipher.doFinal(Base64.decode(line, Base64.NO_WRAP)), StandardCharsets.UTF_8));
                    if (appId == null || appId == event.getInt("appId")) {
                        events.put(event);
                    } else {
                        kept.add(line);
                    }
                }
            }
            JSONObject body = new JSONObject();
            if (appId != null) {
                body.put("appId", appId.intValue());
            }
            body.put("events", events);
            if (EventWorker.getInstance().getScheduler().post(DataConfig.uploadUrl, body.toString(), what) && file.exists()) {
                Files.write(file.toPath(), kept, StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            LogUtils.LOG.e(Log.getStackTraceString(e));
        }
    }

    private static File file() {
        return new File(CoreUtil.getContext().getFilesDir(), "cache" + File.separator + "events");
    }

    private static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(DataConfig.encryptKey, "AES"));
        return cipher;
    }
}
