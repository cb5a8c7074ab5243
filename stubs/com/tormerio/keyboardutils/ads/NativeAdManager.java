// Stand-in for the ad network's native ad manager of the store (the ad network can't be had here).
package com.tormerio.keyboardutils.ads;

public class NativeAdManager {
}
