/* Stand-in for Google Analytics' HitBuilders: builders of hit field maps, keyed by Measurement
 * Protocol parameter names ("&t" hit type, "&ec"/"&ea"/"&el"/"&ev" event fields, "&cdN" custom
 * dimension N). */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class HitBuilder<T extends HitBuilder<T>> {

        private final Map<String, String> mFields = new HashMap<String, String>();

        /**
         * Protected in this stub, unlike Google Analytics, where HitBuilder.set is public, so
         * callers outside these builders cannot set arbitrary fields.
         */
        @SuppressWarnings("unchecked")
        protected final T set(String name, String value) {
            mFields.put(name, value);
            return (T) this;
        }

        public T setCustomDimension(int index, String dimension) {
            return set("&cd" + index, dimension);
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(mFields);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {

        public ScreenViewBuilder() {
            set("&t", "screenview");
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {

        public EventBuilder() {
            set("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            return set("&ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("&el", label);
        }

        public EventBuilder setValue(long value) {
            return set("&ev", String.valueOf(value));
        }
    }
}
