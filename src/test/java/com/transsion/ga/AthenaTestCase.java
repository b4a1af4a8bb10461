/*
 * Base for the Athena tests. It starts a stub event server with a given report mode and points
 * uploads at it, and starts Athena with no flush delay. It also reads what the server received and
 * what the store's file holds. Each test must call serve, because stopServer stops the server
 * after every test.
 */
package com.transsion.ga;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.transsion.athena.data.DataConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.EventServer;

/**
 * The worker is a process-wide singleton, so each test class runs in a JVM of its own (surefire's
 * reuseForks=false) and holds one test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AthenaTestCase {
    protected final Context context = RuntimeEnvironment.getApplication();
    protected EventServer server;

    protected void serve(int reportMode) throws Exception {
        server = new EventServer(reportMode);
        DataConfig.uploadUrl = server.start();
    }

    protected void init() {
        Athena.init(context);
        // A delay of 0 lets a flush run without waiting, so the tests need not advance
        // Robolectric's clock.
        EventWorker.getInstance().setDelay(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The events the server received, in all bodies. */
    protected List<JSONObject> received() {
        // Events of all bodies are joined in the order the server got them, so index 0 is the
        // first uploaded event.
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject body : server.getReceived()) {
            JSONArray array = body.optJSONArray("events");
            for (int i = 0; i < array.length(); i++) {
                events.add(array.optJSONObject(i));
            }
        }
        return events;
    }

    /** How many events the store holds in its file. */
    protected int stored() {
        File file = new File(context.getFilesDir(), "cache/events");
        try {
            // EventStore writes one line per stored event; a missing file counts as none.
            return file.exists() ? Files.readAllLines(file.toPath()).size() : 0;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Waits up to 200 × 50 ms = 10 s, then checks once more, so a timeout fails the test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

}
