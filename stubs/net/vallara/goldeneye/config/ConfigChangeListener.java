// Stand-in for the ad network's config client (the ad network can't be had here).
package net.vallara.goldeneye.config;

public interface ConfigChangeListener {
    void onConfigChanged();
}
