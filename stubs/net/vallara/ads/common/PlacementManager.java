// Stand-in for the ad network's placement manager (the ad network can't be had here): there is
// no ad to preload, so activating or deactivating a placement does nothing.
package net.vallara.ads.common;

public class PlacementManager {

    private static final PlacementManager instance = new PlacementManager();

    public static PlacementManager getInstance() {
        return instance;
    }

    public void activatePlacement(String placement) {
    }

    public void deactivatePlacements(String[] placements) {
    }
}
