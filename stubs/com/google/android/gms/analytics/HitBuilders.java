// Stand-in for the Google Analytics SDK hit builders: EventBuilder builds a plain map with
// "hit_type"="event" and the "category", "action" and "label" that were set (unset ones absent).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class EventBuilder {
        private final Map<String, String> fields = new HashMap<String, String>();

        public EventBuilder() {
            // The real builder uses keys such as "&t" and "&ec" instead.
            fields.put("hit_type", "event");
        }

        public EventBuilder setCategory(String category) {
            return set("category", category);
        }

        public EventBuilder setAction(String action) {
            return set("action", action);
        }

        public EventBuilder setLabel(String label) {
            return set("label", label);
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(fields);
        }

        private EventBuilder set(String key, String value) {
            if (value == null) {
                fields.remove(key);
            } else {
                fields.put(key, value);
            }
            return this;
        }
    }
}
