// Stand-in for Google Analytics' MapBuilder (v3): analytics are not rebuilt here. It gathers an
// event's fields for EasyTracker's log.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

    private final Map<String, String> mMap = new HashMap<>();

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        MapBuilder builder = new MapBuilder();
        // Plain key names, unlike the library's &-prefixed hit fields; no hit type is set.
        builder.mMap.put("category", category);
        builder.mMap.put("action", action);
        builder.mMap.put("label", label);
        builder.mMap.put("value", String.valueOf(value));
        return builder;
    }

    public Map<String, String> build() {
        return mMap;
    }
}
