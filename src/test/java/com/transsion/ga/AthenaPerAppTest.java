/*
 * With report mode 0 from the server, events are uploaded per app id. Only app 1's event is posted
 * and its config kept, while app 2's event stays stored and gets no config.
 */
package com.transsion.ga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.transsion.athena.data.AppIdList;
import com.transsion.athena.entry.config.AppConfig;
import com.transsion.athena.entry.config.ConfigManager;

import org.json.JSONObject;
import org.junit.Test;

public class AthenaPerAppTest extends AthenaTestCase {
    @Test
    public void modeZeroUploadsFirstAppWithoutServerConfig() throws Exception {
        serve(0);
        init();
        // An upload of the empty store brings the server's report mode.
        Athena.flush();
        waitFor(() -> ConfigManager.getInstance().getReportMode() == 0);
        Athena.track(1, "open");
        waitFor(() -> stored() == 1);
        Athena.track(2, "click");
        waitFor(() -> AppConfig.getInstance().findConfigByAppId(1) != null);

        JSONObject body = server.getReceived().get(server.getReceived().size() - 1);
        assertEquals(1, body.getInt("appId"));
        assertEquals(1, received().size());
        assertEquals("open", received().get(0).getString("event"));
        // App 2's event is the one left in the file.
        waitFor(() -> stored() == 1);
        assertNull(AppConfig.getInstance().findConfigByAppId(2));
        // Both app ids are listed, though only one app was uploaded.
        assertEquals(2, AppIdList.getAppIds().size());
    }
}
