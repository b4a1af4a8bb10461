/*
 * init must fill every built-in config value and make the cache folder. It must also create a
 * 128-bit event key, keep it as 32 hex characters under athena_ea and use it as
 * DataConfig.encryptKey, and keep that key on a second init.
 */
package com.transsion.ga;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.TextUtils;

import com.transsion.athena.data.DataConfig;

import java.io.File;

import org.junit.Test;

import sdk.core.base.util.HexUtils;
import sdk.core.data.prefs.PrefsStore;

public class AthenaStartTest extends AthenaTestCase {
    @Test
    public void initReadsBuiltInConfigAndKeepsKey() throws Exception {
        serve(1);
        init();
        for (String value : new String[]{DataConfig.configT, DataConfig.configO, DataConfig.configC, DataConfig.configG,
                DataConfig.configU, DataConfig.configFd, DataConfig.configFe, DataConfig.configFc}) {
            assertFalse(TextUtils.isEmpty(value));
        }
        String key = PrefsStore.getInstance(context).getString("athena_ea");
        assertEquals(32, key.length());
        assertArrayEquals(HexUtils.decode(key), DataConfig.encryptKey);
        // A second init must reuse the stored key, or events already stored under the old key
        // could no longer be decrypted.
        Athena.init(context);
        assertEquals(key, PrefsStore.getInstance(context).getString("athena_ea"));
        assertTrue(new File(context.getFilesDir(), "cache").isDirectory());
    }
}
