// Stand-in for the analytics library, which cannot be had: the hit builder collects the
// category (or screen), action and label of a hit into a map.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class h {
    public static class a {
        private final Map<String, String> hit = new LinkedHashMap<String, String>();

        /** Category, or the screen name. */
        public a a(String category) {
            hit.put("category", category);
            return this;
        }

        public a b(String action) {
            hit.put("action", action);
            return this;
        }

        public a c(String label) {
            hit.put("label", label);
            return this;
        }

        /** Builds the hit. */
        public Map<String, String> a() {
            return new LinkedHashMap<String, String>(hit);
        }
    }
}
