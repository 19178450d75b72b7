// Stand-in for Google Mobile Ads' AdMob adapter; the app only names its class for request extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
