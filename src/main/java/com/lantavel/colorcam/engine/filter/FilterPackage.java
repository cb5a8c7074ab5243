/*
 * Loads a filter package from a directory: it reads "config.kc", turns each entry in its "effects"
 * array into a GPU filter, and merges them into one combined effect. One "filter" slot can be
 * swapped for another filter and later restored. While "advanced_beauty" entries are parsed, the
 * face-feature detections they require are recorded in flags that callers read afterwards. If the
 * config is missing or inconsistent, the error is logged and the package directory is deleted.
 */
package com.lantavel.colorcam.engine.filter;

import com.lantavel.colorcam.engine.filter.beauty.BeautyLevelFilter;
import com.lantavel.colorcam.engine.filter.beauty.ImageFileFilter;
import com.lantavel.colorcam.engine.filter.beauty.MegviiBeautyFilter;
import com.lantavel.colorcam.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class FilterPackage {
    private String packageDir;
    private String packageName;
    private GPUImageFilter originalFilter;
    private List<GPUImageFilter> effects;
    /**
     * Stays -1 when no top-level "filter" effect is found, which turns setFilterEffect and
     * restoreFilterEffect into no-ops.
     */
    private int filterIndex = -1;
    /**
     * These flags are only ever set to true, while the effects are parsed.
     */
    private boolean raiseEyebrowDetect;
    private boolean openMouthDetect;
    private boolean blinkDetect;

    public FilterPackage(String packageDir, String packageName) {
        // With a null directory, nothing is initialised, and effects stays null.
        if (packageDir == null) {
            return;
        }
        this.packageDir = packageDir;
        this.packageName = packageName;

        String configPath = packageDir + File.separator + "config.kc";
        try {
            File configFile = new File(configPath);
            if (!configFile.exists()) {
                throw new Exception("No config file in filter package: " + packageDir);
            }
            com.kc.commons.json.JsonObject config = com.kc.commons.config.ConfigReader.read(configFile);
            if (config == null) {
                throw new Exception("Invalid config file in filter package: " + packageDir);
            }

            com.kc.commons.json.JsonArray effects = config.getJsonArray("effects");
            this.effects = parseEffects(effects);
            // parseEffect returns null for unknown types and parseEffects drops them, so any
            // unrecognised entry makes the sizes differ; the package is then rejected and deleted.
            if (this.effects.size() != effects.size()) {
                throw new Exception("Config file in filter package may be incorrect: " + packageDir);
            }
            // remember the first "filter" effect so it can be swapped out and restored later
            for (int i = 0; i < effects.size(); i++) {
                com.kc.commons.json.JsonObject effectConfig = effects.getJsonObject(i);
                String effectType = effectConfig.getString("type");
                if (effectType == null) {
                    continue;
                }
                if (effectType.equals("filter")) {
                    this.filterIndex = i;
                    this.originalFilter = this.effects.get(filterIndex);
                    // Only the first "filter" entry is tracked; returning here also skips the
                    // catch block.
                    return;
                }
            }

        } catch (Exception e) {
            // Any failure above, including a JSON read error, logs the exception and removes the
            // whole package directory.
            com.crashlytics.android.Crashlytics.logException(e);
            FileUtils.deleteDirectory(packageDir);
        }
    }

    public GPUImageFilter getCombinedEffect() {
        // Merges the current list, so a filter swapped in through setFilterEffect appears in the
        // next combined effect.
        return GPUImageFilterGroup.merge(effects);
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * Replaces the tracked "filter" slot; originalFilter keeps the parsed one so
     * restoreFilterEffect can put it back.
     */
    public void setFilterEffect(GPUImageFilter filter) {
        if (filterIndex >= 0 && filterIndex < effects.size()) {
            effects.set(filterIndex, filter);
        }
    }

    public void restoreFilterEffect() {
        if (filterIndex >= 0 && filterIndex < effects.size()) {
            effects.set(filterIndex, this.originalFilter);
        }
    }

    /**
     * Builds a new list with null results left out, so the result can be shorter than the config
     * array.
     */
    private List<GPUImageFilter> parseEffects(com.kc.commons.json.JsonArray configArray) {
        List<GPUImageFilter> effects = new ArrayList<>();
        for (int i = 0; i < configArray.size(); i++) {
            GPUImageFilter effect = parseEffect(configArray.getJsonObject(i));
            if (effect != null) {
                effects.add(effect);
            }
        }
        return effects;
    }

    private GPUImageFilter parseEffect(com.kc.commons.json.JsonObject effectConfig) {
        GPUImageFilter effect = null;
        String type = effectConfig.getString("type");
        switch (type) {
            case "basic_beauty": {
                BeautyLevelFilter beautyLevelFilter = new BeautyLevelFilter(com.tormerio.app.framework.AppContext.getContext());
                // The beauty level comes straight from the config's "level" value.
                beautyLevelFilter.setLevel(effectConfig.getInt("level"));
                effect = beautyLevelFilter;
                break;
            }
            case "lookup": {
                ImageFileFilter imageFilter = new ImageFileFilter();
                // Image paths in the config are relative to the package directory and are loaded
                // as file URIs.
                String imagePath = packageDir + File.separator + effectConfig.getString("image");
                imageFilter.loadFromPath(com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme.FILE.wrap(imagePath));
                effect = imageFilter;
                break;
            }
            case "filter": {
                // Parses the nested "filters" array recursively and passes the result to GPUImageFilterGroup.merge as a
                // single effect.
                effect = GPUImageFilterGroup.merge(parseEffects(effectConfig.getJsonArray("filters")));
                break;
            }
            case "advanced_beauty": {
                MegviiBeautyFilter megviiBeautyFilter = new MegviiBeautyFilter(com.tormerio.app.framework.AppContext.getContext());
                String sticker = effectConfig.getString("sticker");
                if (sticker != null) {
                    String stickerPath = packageDir + File.separator + sticker;
                    // The sticker is optional; when it is present, its path is also resolved
                    // against the package directory.
                    megviiBeautyFilter.setStickerImagePath(stickerPath);
                }
                // "enlarge_eye" sets the eye enlarge level and "shrink_face" sets the jaw slim
                // level.
                megviiBeautyFilter.setEyeEnlargeLevel(effectConfig.getInt("enlarge_eye"));
                megviiBeautyFilter.setJawSlimLevel(effectConfig.getInt("shrink_face"));
                com.kc.commons.json.JsonArray requireFeatures = effectConfig.getJsonArray("require_feature");
                if (requireFeatures != null) {
                    for (int i = 0; i < requireFeatures.size(); i++) {
                        String stringItem = requireFeatures.getString(i);

                        // Unknown feature names are ignored; repeated names simply set the same
                        // flag again.
                        switch (stringItem) {
                            case "open_mouth_detect":
                                openMouthDetect = true;
                                break;
                            case "raise_eyebrow_detect":
                                raiseEyebrowDetect = true;
                                break;
                            case "blink_detect":
                                blinkDetect = true;
                                break;
                            default:
                                break;
                        }
                    }
                }
                effect = megviiBeautyFilter;
                break;
            }
        }
        return effect;
    }

    public boolean isBlinkDetect() {
        return blinkDetect;
    }

    public boolean isOpenMouthDetect() {
        return openMouthDetect;
    }

    public boolean isRaiseEyebrowDetect() {
        return raiseEyebrowDetect;
    }
}
