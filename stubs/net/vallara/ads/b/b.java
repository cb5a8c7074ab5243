// Stand-in for the ad network's native ad loader factory (the ad network can't be had here).
package net.vallara.ads.b;

public class b {

    public static a_2 a(String placementName) {
        return new a_2(placementName);
    }
}
