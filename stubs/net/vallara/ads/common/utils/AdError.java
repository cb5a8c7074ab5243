// Stand-in for the ad network's load error (the ad network can't be had here).
package net.vallara.ads.common.utils;

public class AdError {

    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "AdError " + code + ": " + message;
    }
}
