/*
 * Reports how the app was installed, based on the publisher data that PublisherUtils returns for
 * the application context.
 */
package com.tormerio.keyboardutils.display;

import com.tormerio.app.framework.AppContext;

public class AttributionUtils {
    public static String getInstallSource() {
        final com.tormerio.commons.analytics.publisher.PublisherUtils.PublisherData publisherData = com.tormerio.commons.analytics.publisher.PublisherUtils.getPublisherData(AppContext.getContext());
        // Returns the install mode's enum name unless the mode is NON_ORGANIC, in which case it
        // returns the media source string.
        return (publisherData.getInstallMode() != com.tormerio.commons.analytics.publisher.PublisherUtils.PublisherData.InstallMode.NON_ORGANIC) ? publisherData.getInstallMode().name() : publisherData.getMediaSource();
    }

    public static boolean isOrganic() {
        return com.tormerio.commons.analytics.publisher.PublisherUtils.getPublisherData(AppContext.getContext()).isOrganic();
    }
}
