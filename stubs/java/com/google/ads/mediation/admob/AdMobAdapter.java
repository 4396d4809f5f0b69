// Stand-in for the AdMob mediation adapter class (no real network): used only as the key of network extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
