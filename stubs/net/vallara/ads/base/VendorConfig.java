// Stand-in for the ad network's per-vendor config (the ad network can't be had here).
package net.vallara.ads.base;

public class VendorConfig {
}
