package com.google.ads.mediation.admob;

/**
 * Stand-in for AdMob's own ad network adapter, which is not served: it only names the network
 * whose extras an ad request carries (AdRequest.Builder.addNetworkExtrasBundle).
 */
public class AdMobAdapter {
}
