// Stand-in for the install-attribution service (which campaign or media source brought the
// install): none can be had here, so every install answers organic.
package com.tormerio.commons.analytics.publisher;

import android.content.Context;

public class PublisherUtils {

    public static PublisherData getPublisherData(Context context) {
        return new PublisherData();
    }

    public static class PublisherData {

        public enum InstallMode {
            ORGANIC, NON_ORGANIC
        }

        public InstallMode getInstallMode() {
            return InstallMode.ORGANIC;
        }

        /**
         * An organic install came from no media source.
         */
        public String getMediaSource() {
            return "";
        }

        public boolean isOrganic() {
            return getInstallMode() == InstallMode.ORGANIC;
        }
    }
}
