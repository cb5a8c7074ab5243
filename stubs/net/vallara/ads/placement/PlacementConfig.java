// Stand-in for the ad network's placement config (the ad network can't be had here): a placement
// has one slot, parsed from the whole placement map.
package net.vallara.ads.placement;

import java.util.Map;

import net.vallara.ads.base.VendorConfig;

public class PlacementConfig {

    public enum SlotType {
        DEFAULT
    }

    public static class Slot {

        private VendorConfig vendorConfig;

        protected Slot(Map<String, ?> values, String placementName, SlotType type) {
            parse(values, placementName, type);
        }

        protected void parse(Map<String, ?> values, String placementName, SlotType type) {
            vendorConfig = createVendorConfig(values, placementName, type);
        }

        protected VendorConfig createVendorConfig(Map<String, ?> values, String placementName, SlotType type) {
            return new VendorConfig();
        }
    }

    private String placementName;
    private Slot slot;

    public PlacementConfig(String placementName, Map<String, ?> values) {
        parse(placementName, values);
    }

    protected void parse(String placementName, Map<String, ?> values) {
        this.placementName = placementName;
        this.slot = createSlot(placementName, values, SlotType.DEFAULT);
    }

    protected Slot createSlot(String placementName, Map<String, ?> values, SlotType type) {
        return new Slot(values, placementName, type);
    }

    public String getPlacementName() {
        return placementName;
    }
}
