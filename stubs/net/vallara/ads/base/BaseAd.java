// Stand-in for the ad network's ad object (the ad network can't be had here).
package net.vallara.ads.base;

public class BaseAd {
}
