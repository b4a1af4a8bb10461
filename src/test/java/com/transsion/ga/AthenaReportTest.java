/*
 * With report mode 1, one flush uploads the events of both apps and empties the store; their app
 * ids 1 and 2 sum to 3 in either order.
 */
package com.transsion.ga;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AthenaReportTest extends AthenaTestCase {
    @Test
    public void modeOneUploadsEventsOfAllApps() throws Exception {
        serve(1);
        init();
        Athena.track(1, "open");
        Athena.track(2, "click");
        Athena.flush();
        waitFor(() -> received().size() == 2);
        waitFor(() -> stored() == 0);
        assertEquals(3, received().get(0).optInt("appId") + received().get(1).optInt("appId"));
    }
}
