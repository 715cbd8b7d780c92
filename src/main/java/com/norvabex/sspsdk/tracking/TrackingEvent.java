/*
 * Immutable-by-convention tracking event, put together by its Builder; each setter returns the
 * same builder so calls can be chained before build. When no name is given, the event takes its
 * name from its category's value. The extras map is kept by reference.
 */
package com.norvabex.sspsdk.tracking;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.norvabex.sspsdk.constant.AdSlotType;

import java.util.Map;

/**
 * Tracking event.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class TrackingEvent {

    AdSlotType category;
    String name;
    String adId;
    String placement;
    Map<String, Object> extras;
    String token;

    private TrackingEvent(Builder builder) {
        adId = builder.adId;
        // An empty or null name falls back to the category value, so in that case build needs a
        // category set.
        name = TextUtils.isEmpty(builder.name) ?  builder.category.getValue() : builder.name;
        category = builder.category;
        // The builder's map is stored as is, so later changes made through it also show up in the
        // event.
        extras = builder.extras;
        placement = builder.placement;
        token = builder.token;
    }

    public static final class Builder {
        private AdSlotType category;
        private String name;
        private String adId;
        private String placement;
        private String token;
        private Map<String, Object> extras;

        public Builder setCategory(AdSlotType category) {
            this.category = category;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setToken(String token) {
            this.token = token;
            return this;
        }

        public Builder setAdId(String adId) {
            this.adId = adId;
            return this;
        }

        public Builder setPlacement(String placement) {
            this.placement = placement;
            return this;
        }

        public Builder setExtras(@NonNull Map<String, Object> extras) {
            this.extras = extras;
            return this;
        }

        /**
         * Each call creates a new event from the builder's current values, so one builder can
         * produce several events.
         */
        public TrackingEvent build() {
            return new TrackingEvent(this);
        }
    }
}
