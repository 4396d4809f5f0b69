// Stand-in for Google Mobile Ads' InitializationStatus (no real network, no ad adapters).
package com.google.android.gms.ads.initialization;

import java.util.Map;

public interface InitializationStatus {
    Map<String, AdapterStatus> getAdapterStatusMap();
}
