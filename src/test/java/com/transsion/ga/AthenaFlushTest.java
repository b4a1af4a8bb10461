/*
 * A flush without a reachable server keeps the event stored; the next flush, with a server up,
 * uploads it and empties the store.
 */
package com.transsion.ga;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AthenaFlushTest extends AthenaTestCase {
    @Test
    public void flushUploadsStoredEventsOnceServerIsReachable() throws Exception {
        serve(1);
        server.stop();
        init();
        Athena.track(1, "open");
        Athena.flush();
        waitFor(() -> stored() == 1);
        Thread.sleep(500);
        assertEquals(1, stored());

        serve(1);
        Athena.flush();
        waitFor(() -> stored() == 0);
        assertEquals("open", received().get(0).optString("event"));
    }
}
