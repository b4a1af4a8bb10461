package com.transsion.athena.data;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The app ids of the events seen, in the order first seen.
 */
public class AppIdList {
    private static final Set<Integer> APP_IDS = new LinkedHashSet<>();

    public static synchronized List<Integer> getAppIds() {
        return new ArrayList<>(APP_IDS);
    }

    public static synchronized void add(int appId) {
        APP_IDS.add(appId);
    }
}
