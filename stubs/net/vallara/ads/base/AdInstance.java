// Stand-in for the ad network's ad instance passed to ad events (the ad network can't be had here).
package net.vallara.ads.base;

public class AdInstance {
}
