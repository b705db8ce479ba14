// Stand-in for Google Analytics Android SDK v3's MapBuilder: builds the parameter map of a hit
// (Measurement Protocol names); EasyTracker only logs it.
package com.google.analytics.tracking.android;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapBuilder {

    private final Map<String, String> map = new LinkedHashMap<String, String>();

    private MapBuilder put(String key, String value) {
        if (value != null) {
            map.put(key, value);
        }
        return this;
    }

    public static MapBuilder createAppView() {
        return new MapBuilder().put("&t", "appview");
    }

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        return new MapBuilder().put("&t", "event").put("&ec", category).put("&ea", action)
                .put("&el", label).put("&ev", value == null ? null : value.toString());
    }

    public static MapBuilder createSocial(String network, String action, String target) {
        return new MapBuilder().put("&t", "social").put("&sn", network).put("&sa", action)
                .put("&st", target);
    }

    public Map<String, String> build() {
        return new LinkedHashMap<String, String>(map);
    }
}
