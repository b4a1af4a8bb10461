/*
 * Keeps an in-memory map from code keys to values and fills it from a table that is cached in a
 * private file and refreshed from a server. loadCodeTable reads the cached file and the stored AES
 * key from KeyStoreRsaHelper, then decrypts, unzips and parses the table into the map.
 * getCodeValue answers lookups and falls back to the key itself when there is no entry. An update
 * sends a fresh AES key, RSA-encrypted with a fixed public key, together with the stored table
 * version; the returned table is saved, its key is stored through the helper, and the table is
 * loaded. Map access is guarded by mapLock, and updates run on a single-thread executor that
 * timeLock and lastExecuteTime rate-limit.
 */
package com.transsion.codetabletranslator;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONObject;

public class CodeTable {
    /**
     * Replaced by parseTableJson and read by getCodeValue, and only touched while holding mapLock.
     */
    private HashMap<String, String> codeTableMap;
    private KeyStoreRsaHelper keyStoreHelper = null;
    private Context context;

    /**
     * Guards codeTableMap between the updating thread and callers of getCodeValue.
     */
    private final Object mapLock = new Object();
    /**
     * Makes whole updateFromServer calls run one at a time.
     */
    private final Object updateLock = new Object();
    /**
     * Makes the check-and-set of lastExecuteTime in scheduleUpdate a single step.
     */
    private final Object timeLock = new Object();
    // Made with the table, so a lookup before loadCodeTable has run can schedule an update.
    // A single thread means queued updates never overlap.
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Static, so it affects every instance: it picks the test public key, the test server and the
     * property-controlled update interval.
     */
    private static boolean testMode = false;
    /**
     * Static and read only by init, to choose between loading on the calling thread and starting a
     * new thread.
     */
    private static boolean syncInit = false;

    /**
     * Starts at 0, so the first scheduleUpdate call always passes the rate check.
     */
    private volatile long lastExecuteTime = 0L;
    /**
     * An update is queued at most once per 30 000 ms, however often it is requested.
     */
    private static long minUpdateInterval = 30 * 1000; //MS

    public CodeTable(Context context) {
        this.codeTableMap = new HashMap<String, String>();
        this.context = context;
        // Constructing the helper creates the RSA key pair on first use, so the pair exists before
        // any AES key has to be stored.
        keyStoreHelper = new KeyStoreRsaHelper(context);
    }

    /**
     * test mode, use test server
     * @param isTest test enable
     */
    public static void setTest(boolean isTest) {
        testMode = isTest;
    }

    /**
     * init table in synchronous, or thread mode
     * @param isSync sync or not
     */
    public static void setInitSync(boolean isSync) {
        syncInit = isSync;
    }

    final void loadCodeTable() {
        FileInputStream fis = null;
        BufferedReader reader = null;
        // Stays empty if the file is missing or unreadable, and the check after the finally block
        // treats that as having no table.
        StringBuffer encrypted = new StringBuffer();
        try {
            fis = context.openFileInput("encryptcodetable");
            reader = new BufferedReader(new InputStreamReader(fis));
            String line;
            while ((line = reader.readLine()) != null) {
                encrypted.append(line);
            }

            // The stored key comes back as the 16 characters that were stored.
            String aesKey = keyStoreHelper.decryptAesKey();
            decryptAndLoad(encrypted.toString(), aesKey.substring(0, 16));
        } catch (Exception e) {
            // A missing file, a failed key read or a failed decrypt all end here; the map keeps
            // its previous contents, and the update check below still runs.
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // no table or expired
        if (encrypted.toString().equals("") || shouldUpdate()) {
            scheduleUpdate();
        }
    }

    /**
     * Returns true when more than the interval has passed since lastUpdateTime in the preferences;
     * with no stored time the default of 0 makes the first check true.
     */
    private boolean shouldUpdate() {
        long now = System.currentTimeMillis();
        SharedPreferences preferences = context.getSharedPreferences("codeTableParams", Context.MODE_PRIVATE);
        long lastUpdateTime = preferences.getLong("lastUpdateTime", 0);

        // 12 hours, which is 43 200 000 ms.
        long interval = 12 * 3600 * 1000;
        if (testMode) {
            try {
                // In test mode the system property debug.codetable.update_interval, read through
                // reflection, replaces the interval in ms. An empty value keeps 12 hours, and a
                // non-numeric one throws, is printed, and also keeps 12 hours.
                Class<?> classType = Class.forName("android.os.SystemProperties");
                Method getMethod = classType.getMethod("get", new Class<?>[]{String.class});
                String result = (String) getMethod.invoke(null, "debug.codetable.update_interval");
                if (result != null && !result.equals(""))
                    interval = Long.parseLong(result);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (now - lastUpdateTime > interval) {
            return true;
        }
        return false;
    }

    private void scheduleUpdate() {
        // Example: with lastExecuteTime at t, a call at t+10 s returns without queuing, and a call
        // at t+31 s stores the new time and queues an update.
        synchronized (timeLock) {
            if (System.currentTimeMillis() - lastExecuteTime < minUpdateInterval) {
                return;
            } else {
                lastExecuteTime = System.currentTimeMillis();
            }
        }
        executor.execute(updateTask);
    }

    /**
     * Runs on the executor; the boolean result of updateFromServer is discarded.
     */
    Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            updateFromServer();
        }
    };

    /**
     * Returns true only when the server replied with message "success" and the table was handed to
     * decryptAndLoad. needUpdate marks a reply that came back without success.
     */
    private boolean updateFromServer() {
        boolean isSuccess = false;
        boolean needUpdate = false;
        synchronized (updateLock) {
            Log.i("CodeTable", "begin updateCodeTable request");
            try {
                // 32 uppercase hex characters cut to the first 16; those 16 characters are the key
                // string that is sent, stored and used to decrypt the reply.
                String aesKey = generateAesKey().substring(0, 16);

                String publicKey = "";
                if (testMode) {
                    publicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCeoayioEUFMwouwLxTOVX4vtEX3MZgujOEDy29BYgod6iwAu9dnmamc1Gv0U9cqmJZx4VwLEfpJMPvvjyggiQ+aR2ndHdFelP62af9xWV5sJl5Z15F9iqOX532vnF+9iK+dfJM48ZRuGGaRhG7C0ePwhxVy2ASUSaMGgaR4uCTdQIDAQAB";
                } else {
                    publicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCuidJErgPItSRXpyO3LUDWHvfMgOY+bEszsLIvDK+Us3i4aviftWJlV1hLaJ8+pH3LNE40GRtGjH27mzLmfmirvaiyTCQYyowh4xz0clWYxwsEVTz9Wt6ulwUHt6VgDGErhmi1Zb6Aq4IcPPVy6W8Ls5TQ+0Fs/fUcIqqkn+ueywIDAQAB";
                }

                KeyFactory factory = KeyFactory.getInstance("RSA");
                // The Base64 X.509 public key depends on testMode, and the 16-character key string
                // is RSA-encrypted with it to become the request's password field.
                RSAPublicKey key = (RSAPublicKey) factory.generatePublic(new X509EncodedKeySpec(Base64Decoder.decode(publicKey)));
                String encryptedData = RsaUtils.encrypt(aesKey, key);

                HttpPoster httpPoster;
                JSONObject request = new JSONObject();
                SharedPreferences preferences = context.getSharedPreferences("codeTableParams", Context.MODE_PRIVATE);
                // "default" is sent when no table version has been saved yet.
                String version = preferences.getString("tableVersion", "default");
                request.put("version", version);
                request.put("password", encryptedData);
                if (testMode)
                    httpPoster = new HttpPoster("https://mi-test.codetable.example/OSCode/queryByVersion");
                else
                    httpPoster = new HttpPoster("https://os-code.codetable.example/OSCode/queryByVersion");
                String responseString;
                // A null or empty response is only logged and sets neither flag, so lastUpdateTime
                // is left alone and the next shouldUpdate check asks again.
                if ((responseString = httpPoster.post(request, "UTF-8")) != null && !responseString.equals("")) {
                    String message;
                    final JSONObject response = new JSONObject(responseString);
                    // Any other message sets needUpdate, which stores the current time below, so a
                    // non-success reply is not asked for again until the interval has passed.
                    if ((message = response.get("message").toString()).equals("success")) {
                        String newVersion = response.get("version").toString();
                        Log.i("CodeTable", "get new version code table:" + newVersion);

                        String codeTable = response.get("data").toString();

                        // The file is encrypted for this request's key, so that key must be stored
                        // with it; loadCodeTable reads both back. The version and update time are
                        // kept only when both are saved, so otherwise the table is asked for again.
                        /* save encrypted file */
                        if (saveEncryptedTable(codeTable) && keyStoreHelper.encryptAesKey(aesKey)) {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("tableVersion", newVersion);
                            editor.apply();
                            { // save last update time
                                long now = System.currentTimeMillis();
                                editor = preferences.edit();
                                editor.putLong("lastUpdateTime", now);
                                editor.apply();
                            }
                        }
                        /* decrypt table and load */
                        decryptAndLoad(codeTable, aesKey);
                        isSuccess = true;
                    } else {
                        needUpdate = true;
                        Log.w("CodeTable", "get code table:" + message);
                    }
                } else {
                    Log.w("CodeTable", "get code table fail");
                }
            } catch (Exception e) {
                // Leaves both flags false, so no time is recorded and a later check retries.
                e.printStackTrace();
                Log.w("CodeTable", "updateCodeTableByHttp Exception");
            }

            if (!isSuccess && needUpdate) {
                SharedPreferences preferences = context.getSharedPreferences("codeTableParams", Context.MODE_PRIVATE);
                long now = System.currentTimeMillis();
                SharedPreferences.Editor editor = preferences.edit();
                editor.putLong("lastUpdateTime", now);
                editor.apply();
            }

            return isSuccess;
        }
    }

    /**
     * Builds the hex form of a fresh 128-bit AES key: 16 bytes become 32 uppercase hex characters,
     * with each byte padded to two digits, so 0x0A becomes "0A".
     */
    private String generateAesKey() throws NoSuchAlgorithmException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        keyGenerator.init(128);
        SecretKey secretKey = keyGenerator.generateKey();
        byte[] keyBytes = secretKey.getEncoded();
        StringBuffer buf = new StringBuffer();
        for (int num = 0; num < keyBytes.length; num++) {
            String hex = Integer.toHexString(keyBytes[num] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            buf.append(hex.toUpperCase());
        }
        return buf.toString();
    }

    /**
     * Overwrites the private file encryptcodetable with the text exactly as received. Returns
     * false if opening, writing or closing fails.
     */
    private boolean saveEncryptedTable(String encrypted) {
        boolean saved = true;
        FileOutputStream fos = null;
        BufferedWriter writer = null;
        try {
            fos = context.openFileOutput("encryptcodetable", Context.MODE_PRIVATE);
            writer = new BufferedWriter(new OutputStreamWriter(fos));
            writer.write(encrypted);
        } catch (Exception e) {
            saved = false;
            e.printStackTrace();
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                saved = false;
                e.printStackTrace();
            }
        }
        return saved;
    }

    /**
     * Steps are AES-decrypting with the 16-character key, Base64-decoding the result, unzipping it
     * and parsing the JSON. Any exception is logged, and the map is left as parseTableJson last
     * set it.
     */
    private void decryptAndLoad(final String encrypted, final String key) {
        try {
            String decrypted = lib.crypto.aes.util.AesUtil.decrypt(key, encrypted);
            if (decrypted != null && decrypted.length() != 0) {
                // unzip
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte buffer[] = decrypted.getBytes();
                buffer = Base64.decode(buffer, Base64.DEFAULT);
                InputStream compressedContent = new ByteArrayInputStream(buffer);
                ZipInputStream zipInputStream = new ZipInputStream(compressedContent);
                // Only the first entry is read, because ZipInputStream.read returns -1 at the end
                // of the current entry.
                ZipEntry zipEntry = zipInputStream.getNextEntry();
                byte[] bytes = new byte[1024];
                int len;
                while ((len = zipInputStream.read(bytes)) != -1) {
                    baos.write(bytes, 0, len);
                }
                // Bytes are turned into text with the platform default charset.
                decrypted = baos.toString();
            }
            // Also skips parsing when decryption returned null or empty text.
            if (decrypted != null && !decrypted.equals("")) {
                parseTableJson(decrypted);
            }
        } catch (Exception e) {
            Log.w("CodeTable", "updateCodeTableMap exception");
            e.printStackTrace();
        }
    }

    /**
     * Expects a JSON array of objects and puts each object's key/value pairs into the map. When
     * the same key appears again, the later value wins.
     */
    private void parseTableJson(String jsonStr) {
        try {
            synchronized (mapLock) {
                JSONArray jsonArray = new JSONArray(jsonStr);
                // An empty array keeps the old entries, and so does a string that is not valid
                // JSON, because the constructor throws before clear.
                if (jsonArray.length() > 0) {
                    this.codeTableMap.clear();
                }
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    Iterator<String> iterator = jsonObject.keys();
                    while (iterator.hasNext()) {
                        String jsonKey = iterator.next();
                        String jsonValue = jsonObject.getString(jsonKey);
                        this.codeTableMap.put(jsonKey, jsonValue);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With syncInit set, the table is loaded on the calling thread before init returns; otherwise
     * init starts a new thread running UpdateRunnable with this instance.
     */
    public void init() {
        if (syncInit) {
            Log.i("CodeTable", "init table in sync mode");
            loadCodeTable();
        } else {
            Log.i("CodeTable", "init table in async mode");
            new Thread(new UpdateRunnable(this)).start();
        }
    }

    /**
     * Returns the mapped value, or the key itself when there is no entry, for example before any
     * table has loaded. An expired table only schedules a background update, so this lookup still
     * uses the current data.
     */
    public String getCodeValue(String key) {
        //update table if need
        if (shouldUpdate()) {
            scheduleUpdate();
        }
        synchronized (mapLock) {
            if (this.codeTableMap.containsKey(key)) {
                return this.codeTableMap.get(key);
            }
        }
        return key;
    }
}
