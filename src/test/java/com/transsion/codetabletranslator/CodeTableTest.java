/*
 * Checks CodeTable against a local stub server on Robolectric. It covers a fetched table read back
 * later from its file, the async path, a table whose file cannot be written, and which answers
 * stamp the update time. The tests observe the table only through getCodeValue, which gives the
 * key back until it is known, and through the tableVersion and lastUpdateTime entries of the
 * codeTableParams preferences.
 */
package com.transsion.codetabletranslator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.security.Security;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.AndroidKeyStoreProvider;
import stub.CodeTableServer;

@RunWith(RobolectricTestRunner.class)
public class CodeTableTest {
    /**
     * E100 and E200 sit in two objects; E300 is in neither, so it serves as the unknown key.
     */
    private static final String TABLE = "[{\"E100\":\"Card not found\"},{\"E200\":\"Network busy\"}]";

    private final Context context = RuntimeEnvironment.getApplication();
    private CodeTableServer server;

    @Before
    public void setUp() {
        Security.addProvider(new AndroidKeyStoreProvider());
        CodeTable.setTest(true);
        // Both settings are reset before every test, because they hold across tests; otherwise a
        // test could inherit asyncInitFetchesTable's async mode or the production mode set in the
        // stamping test.
        CodeTable.setInitSync(true);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    private void startServer(String version) throws Exception {
        server = new CodeTableServer(TABLE, version);
        server.start();
    }

    private SharedPreferences params() {
        return context.getSharedPreferences("codeTableParams", Context.MODE_PRIVATE);
    }

    /** Inits a table, waits until the update task has stamped the time, then for the table to hold E100. */
    private CodeTable initTable() throws InterruptedException {
        CodeTable table = new CodeTable(context);
        table.init();
        // Each wait gives up after its count (200 × 50 ms, then 100 × 50 ms) without failing, so
        // the asserts that follow report the outcome.
        for (int i = 0; i < 200 && !params().contains("lastUpdateTime"); i++) {
            Thread.sleep(50);
        }
        for (int i = 0; i < 100 && table.getCodeValue("E100").equals("E100"); i++) {
            Thread.sleep(50);
        }
        return table;
    }

    @Test
    public void syncInitFetchesTableAndLaterReadsItFromFile() throws Exception {
        startServer("v2");
        CodeTable table = initTable();
        assertEquals("Card not found", table.getCodeValue("E100"));
        assertEquals("Network busy", table.getCodeValue("E200"));
        assertEquals("E300", table.getCodeValue("E300"));
        assertEquals("v2", params().getString("tableVersion", null));

        // With the server stopped, the second table can get E100 only from the file the first one
        // saved.
        server.stop();
        server = null;
        CodeTable again = new CodeTable(context);
        again.init();
        assertEquals("Card not found", again.getCodeValue("E100"));
    }

    @Test
    public void asyncInitFetchesTable() throws Exception {
        CodeTable.setInitSync(false);
        startServer("v2");
        CodeTable table = initTable();
        assertEquals("Card not found", table.getCodeValue("E100"));
        assertEquals("E300", table.getCodeValue("E300"));
    }

    @Test
    public void tableThatCannotBeSavedKeepsNoVersion() throws Exception {
        // A folder in the file's place makes the save fail, so the table is asked for again.
        new File(context.getFilesDir(), "encryptcodetable").mkdirs();
        startServer("v2");
        CodeTable table = new CodeTable(context);
        table.init();
        for (int i = 0; i < 200 && table.getCodeValue("E100").equals("E100"); i++) {
            Thread.sleep(50);
        }
        // E100 still resolves: the fetched table is used in memory even though its file could not
        // be written.
        assertEquals("Card not found", table.getCodeValue("E100"));
        assertFalse(params().contains("tableVersion"));
        assertFalse(params().contains("lastUpdateTime"));
    }

    @Test
    public void answersOtherThanSuccessStampTimeAndNoServerDoesNot() throws Exception {
        // No server: nothing is stamped, so the next lookup may ask again. A lookup before init
        // gives the key itself.
        CodeTable table = new CodeTable(context);
        assertEquals("E100", table.getCodeValue("E100"));
        table.init();
        // A fixed 1 s sleep, since there is no stamp to wait for here.
        Thread.sleep(1000);
        assertFalse(params().contains("lastUpdateTime"));

        // The server holds the version asked for, "default".
        startServer("default");
        table = initTable();
        assertTrue(params().contains("lastUpdateTime"));
        // Still unresolved: the server had the version asked for, so no new table came, yet the
        // time is stamped.
        assertEquals("E100", table.getCodeValue("E100"));
        server.stop();

        // Production mode wraps the key for another server: "password error".
        params().edit().clear().commit();
        CodeTable.setTest(false);
        startServer("v2");
        table = initTable();
        assertTrue(params().contains("lastUpdateTime"));
        assertEquals("E100", table.getCodeValue("E100"));
    }

    @Test
    public void keyStoreHelperUnwrapsWhatItWrapped() {
        KeyStoreRsaHelper helper = new KeyStoreRsaHelper(context);
        // A round trip through the helper must give back the same 16 characters.
        assertTrue(helper.encryptAesKey("0AE229701D52C9FC"));
        assertEquals("0AE229701D52C9FC", helper.decryptAesKey());
    }
}
