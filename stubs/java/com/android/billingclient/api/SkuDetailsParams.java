// Stand-in for Play Billing's SkuDetailsParams (2.x/3.x API; no real store: answers unpaid).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams {
    private final List<String> skusList;
    private final String skuType;

    private SkuDetailsParams(Builder builder) {
        this.skusList = new ArrayList<>(builder.skusList);
        this.skuType = builder.skuType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public List<String> getSkusList() {
        return skusList;
    }

    public String getSkuType() {
        return skuType;
    }

    public static class Builder {
        private List<String> skusList = new ArrayList<>();
        private String skuType;

        private Builder() {
        }

        public Builder setSkusList(List<String> skusList) {
            this.skusList = skusList;
            return this;
        }

        public Builder setType(String type) {
            this.skuType = type;
            return this;
        }

        /**
         * A missing type is accepted here, while Play Billing's build throws
         * IllegalArgumentException.
         */
        public SkuDetailsParams build() {
            return new SkuDetailsParams(this);
        }
    }
}
