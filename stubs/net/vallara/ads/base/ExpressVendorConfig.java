// Stand-in for the ad network's express-ad vendor config (the ad network can't be had here): it
// only keeps the size and flash button read from the placement config.
package net.vallara.ads.base;

import java.util.Map;

import net.vallara.ads.placement.PlacementConfig;

public class ExpressVendorConfig extends VendorConfig {

    public static class Size {
        final int width;
        final int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public static class FlashButtonConfig {
        boolean enabled;
        boolean needBubble;
        int animationCount;
        long animationInterval;

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public void setNeedBubble(boolean needBubble) {
            this.needBubble = needBubble;
        }

        public void setAnimationCount(int animationCount) {
            this.animationCount = animationCount;
        }

        public void setAnimationInterval(long animationInterval) {
            this.animationInterval = animationInterval;
        }
    }

    private final Size size;
    private FlashButtonConfig flashButtonConfig;

    private ExpressVendorConfig(Size size) {
        this.size = size;
    }

    public static ExpressVendorConfig create(Map<String, ?> values, String placementName, Size size, PlacementConfig.SlotType type) {
        return new ExpressVendorConfig(size);
    }

    public void setFlashButtonConfig(FlashButtonConfig flashButtonConfig) {
        this.flashButtonConfig = flashButtonConfig;
    }
}
