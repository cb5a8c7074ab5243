/*
 * Turns one placement's configuration map into typed express ad settings: auto-refresh, a custom
 * UI URL, a switch animation style, an image compression flag, and per-slot size, flash button and
 * preemption options. The static create method builds an instance only from a non-empty map. The
 * overridden parse calls the superclass parse first and then reads the top-level settings.
 * createSlot makes every slot an ExpressAdSlot, which parses its own size and flash button and
 * then passes them to each vendor config it builds.
 */
package net.vallara.ads.expressad;

import android.content.Context;
import android.text.TextUtils;

import java.util.Map;

import net.vallara.ads.base.ExpressVendorConfig;
import net.vallara.ads.base.VendorConfig;
import net.vallara.ads.common.utils.MapUtils;
import net.vallara.ads.placement.PlacementConfig;

/**
 * The Class ExpressAdConfig.
 */
public class ExpressAdConfig extends PlacementConfig {

    /**
     * Holds the placement's refresh flag and interval, read from its "autoRefresh" submap; the
     * constructor is private, so instances come only from create.
     */
    public static class AutoRefreshConfig {

        private final boolean defaultEnabled = false;

        private final int defaultInterval = 10;

        final boolean enabled;

        final int intervalSeconds;

        private AutoRefreshConfig(Map<String, ?> values) {
            // The instance fields supply false and 10 as the default values passed to MapUtils for
            // the "enable" and "interval" keys.
            this.enabled = MapUtils.getBoolean(values, this.defaultEnabled, "enable");
            this.intervalSeconds = MapUtils.getInt(values, this.defaultInterval,
                    "interval");
        }


        /**
         * Is enabled.
         *
         * @return true, if auto refresh is enabled
         */
        public boolean isEnabled() {
            return this.enabled;
        }

        /**
         * Gets the interval.
         *
         * @return the interval
         */
        public int getInterval() {
            return this.intervalSeconds;
        }

        static AutoRefreshConfig create(Map<String, ?> values) {
            return new AutoRefreshConfig(values);
        }

    }

    /**
     * The Class CustomUiConfig.
     */
    public static class CustomUiConfig {

        /**
         * Built either from one URL for every case or from three size-specific URLs, and asked for
         * the URL that fits a given Context.
         */
        final CustomUiUrlResolver resolver;

        /**
         * Instantiates a new custom ui config.
         *
         * @param values
         *            the values
         */
        private CustomUiConfig(Map<String, ?> values) {
            // A non-empty "default" entry under "customUiRemoteUrl" wins; only when it yields the
            // empty string are the "small", "normal" and "large" entries read, each with "" as
            // default.
            String cacheURL = MapUtils.getString(values, "", "customUiRemoteUrl", "default");
            if (!TextUtils.isEmpty(cacheURL)) {
                this.resolver = new CustomUiUrlResolver(cacheURL);
            } else {
                this.resolver = new CustomUiUrlResolver(MapUtils.getString(values, "", "customUiRemoteUrl",
                        "small"), MapUtils.getString(values, "", "customUiRemoteUrl",
                        "normal"), MapUtils.getString(values, "", "customUiRemoteUrl",
                        "large"));
            }
        }

        /**
         * Resolve the cache url.
         *
         * @param context
         *            the context
         * @return the cache url
         */
        public String resolveUrl(Context context) {
            return this.resolver.resolve(context);
        }
    }

    /**
     * Custom ui config.
     */
    private ExpressAdConfig.CustomUiConfig customUi;

    /**
     * Auto refresh config.
     */
    private AutoRefreshConfig refreshConfig;

    private final int defaultWidth = 300;

    private final int defaultHeight = 250;

    private final String defaultStyle = "SwitchStyle1";
    private String switchAnimationStyle;

    private boolean needCompressImage;


    /**
     * ExpressAdConfig constructor.
     */
    protected ExpressAdConfig(String placementName, Map<String, ?> values) {
        super(placementName, values);
    }

    @Override
    protected void parse(String placementName, Map<String, ?> values) {
        // After superclass parsing, the switch animation style defaults to "SwitchStyle1" and
        // image compression to false.
        super.parse(placementName, values);
        this.refreshConfig = AutoRefreshConfig.create(MapUtils
                .getMap(values, "autoRefresh"));
        this.customUi = new ExpressAdConfig.CustomUiConfig(values);
        this.switchAnimationStyle = MapUtils.getString(values, defaultStyle, new String[]{"switchAnimationStyle"});
        this.needCompressImage = MapUtils.getBoolean(values, false, new String[]{"needCompressImage"});
    }

    @Override
    protected PlacementConfig.Slot createSlot(String placementName, Map<String, ?> values, PlacementConfig.SlotType type) {
        return new ExpressAdSlot(values, placementName, type);
    }

    /**
     * Non-static inner class: it reads the enclosing config's defaultWidth and defaultHeight, so
     * each slot belongs to an ExpressAdConfig.
     */
    public class ExpressAdSlot extends PlacementConfig.Slot {

        /**
         * The ad size in dp. default value is (300, 250).
         */
        private ExpressVendorConfig.Size size;

        private ExpressVendorConfig.FlashButtonConfig flashButton;

        private PreemptionConfig preemption;

        public PreemptionConfig getPreemption() {
            return preemption;
        }

        public class PreemptionConfig {
            private boolean enabled = false;

            PreemptionConfig(Map<String, ?> values) {
                this.enabled = MapUtils.getBoolean(values, false, new String[]{"enable"});
            }

            public boolean isEnabled() {
                return enabled;
            }
        }

        protected ExpressAdSlot(Map<String, ?> values, String placementName, PlacementConfig.SlotType type) {
            super(values, placementName, type);
        }

        @Override
        protected void parse(Map<String, ?> values, String placementName, PlacementConfig.SlotType type) {
            // Size starts at 300 x 250 dp; a negative width or height falls back to its default
            // while zero is kept, so {"width": -5, "height": 0} gives 300 x 0, and a null submap
            // gives 300 x 250.
            Map<String, ?> map = MapUtils.getMap(values, "size");
            int width = defaultWidth;
            int height = defaultHeight;
            if (map != null) {
                width = MapUtils.getInt(map, defaultWidth, "width");
                if (width < 0) {
                    width = defaultWidth;
                }
                height = MapUtils.getInt(map, defaultHeight, "height");
                if (height < 0) {
                    height = defaultHeight;
                }
            }
            this.size = new ExpressVendorConfig.Size(width, height);

            Map<String, ?> flashButton = MapUtils.getMap(values, "flashButton");
            // A FlashButtonConfig is created even without a "flashButton" submap, defaulting to
            // enabled, no bubble, animation count -1 and interval 1000, widened to long.
            this.flashButton = new ExpressVendorConfig.FlashButtonConfig();
            this.flashButton.setEnabled(MapUtils.getBoolean(flashButton, true, "enable"));
            this.flashButton.setNeedBubble(MapUtils.getBoolean(flashButton, false, "needBubble"));
            this.flashButton.setAnimationCount(MapUtils.getInt(flashButton, -1, "animationCount"));
            this.flashButton.setAnimationInterval((long) MapUtils.getInt(flashButton, 1000, "animationInterval"));
            this.preemption = new PreemptionConfig(MapUtils.getMap(values, "showPreemption"));
            // Size and flash button are assigned before superclass parsing because
            // createVendorConfig reads both and would otherwise see null.
            super.parse(values, placementName, type);
        }

        @Override
        protected VendorConfig createVendorConfig(Map<String, ?> values, String placementName, PlacementConfig.SlotType type) {
            // A null result from ExpressVendorConfig.create is returned unchanged without setting
            // the flash button.
            ExpressVendorConfig ad = ExpressVendorConfig.create(values, placementName, this.size, type);
            if (null != ad) {
                ad.setFlashButtonConfig(this.flashButton);
            }
            return ad;
        }
    }


    AutoRefreshConfig getRefreshConfig() {
        return refreshConfig;
    }

    /**
     * Gets the custom ui.
     *
     * @return the custom ui
     */
    public CustomUiConfig getCustomUi() {
        return this.customUi;
    }

    String getSwitchAnimationStyle() {
        return switchAnimationStyle;
    }

    boolean isCompressImage() {
        return needCompressImage;
    }

    /**
     * create ExpressAdConfig object for placementName.
     *
     * @param placementName
     *            PlacementName in Configuration file
     * @return It return null, if values of the placementName is null or empty.
     */
    public static ExpressAdConfig create( String placementName, Map<String, ?> values) {
        // A null or empty map yields no config, so callers must handle a null return.
        if (null == values || values.size() == 0) {
            return null;
        }
        return new ExpressAdConfig(placementName, values);
    }
}
