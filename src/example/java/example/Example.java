/*
 * Runs both libraries end to end on Robolectric, against local stub servers. First the code table
 * is built and waited on until the server's table replaces the stored one, and its lookups are
 * printed. Then three events of two apps are tracked and flushed. The events the event server
 * received are gathered while Robolectric's clock is moved on. The keystore provider and
 * DataConfig.uploadUrl are set before either library starts, and EventStore reads uploadUrl on
 * each upload.
 */
package example;

import android.content.Context;

import com.transsion.athena.data.DataConfig;
import com.transsion.athena.entry.config.ConfigManager;
import com.transsion.codetabletranslator.CodeTable;
import com.transsion.ga.Athena;

import java.security.Security;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import stub.AndroidKeyStoreProvider;
import stub.CodeTableServer;
import stub.EventServer;

/**
 * The README's example: both parts used as an app uses them, on Robolectric. Run with
 * mvn -B test -Pexample.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        // The host's part: the device's keystore and the two servers.
        Security.addProvider(new AndroidKeyStoreProvider());
        // The table's keys are spread over two objects: E300 sits in the second and E404 in none,
        // and an unknown key comes back as the key itself, which the wait loop below relies on.
        CodeTableServer codeTableServer = new CodeTableServer(
                "[{\"E100\":\"Card not found\",\"E200\":\"Network busy\"},{\"E300\":\"Try again later\"}]", "v1");
        codeTableServer.start();
        // The argument is the report mode the stub server answers with, as serve passes it in the
        // tests; mode 1 uploads all stored events in one post rather than per app.
        EventServer eventServer = new EventServer(1);
        // start returns the server's URL, which EventStore posts every upload to.
        DataConfig.uploadUrl = eventServer.start();
        Context context = RuntimeEnvironment.getApplication();

        // Test mode and synchronous init, as CodeTableTest sets them; in production mode the key
        // is wrapped for another server and the answer is "password error".
        CodeTable.setTest(true);
        CodeTable.setInitSync(true);
        CodeTable table = new CodeTable(context);
        table.init();
        // init reads the stored table; the server's table arrives on the table's own thread.
        for (int i = 0; i < 100 && table.getCodeValue("E100").equals("E100"); i++) {
            Thread.sleep(100);
        }
        for (String key : new String[]{"E100", "E200", "E300", "E404"}) {
            System.out.println("code table: " + key + " -> " + table.getCodeValue(key));
        }

        Athena.init(context);
        Athena.track(1, "app_open");
        Athena.track(1, "login");
        Athena.track(2, "search");
        // flush only schedules the store and upload after the worker's delay, so nothing has been
        // posted when it returns.
        Athena.flush();
        // The worker's delay runs on Robolectric's clock.
        JSONArray received = new JSONArray();
        // Each pass moves Robolectric's clock by 1 s so the delayed flush can fire, sleeps 100 ms
        // for the worker, and rebuilds received from all bodies so far; it stops at three events
        // or after 50 passes.
        for (int i = 0; i < 50 && received.length() < 3; i++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            Thread.sleep(100);
            received = new JSONArray();
            for (JSONObject body : eventServer.getReceived()) {
                JSONArray events = body.getJSONArray("events");
                for (int j = 0; j < events.length(); j++) {
                    received.put(events.get(j));
                }
            }
        }
        System.out.println("event server received: " + received.toString(2));
        // The mode comes from the server's answer through ConfigManager and stays 1 when no answer
        // came.
        System.out.println("report mode: " + ConfigManager.getInstance().getReportMode());
        codeTableServer.stop();
        eventServer.stop();
    }
}
