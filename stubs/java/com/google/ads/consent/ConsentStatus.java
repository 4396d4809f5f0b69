// Stand-in for the ads consent SDK's ConsentStatus (no real network).
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
