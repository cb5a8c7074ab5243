package com.tormerio.keyboardutils.display;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Shares images through the system chooser. The placement names the ad the share sheet would
 * carry; none is shown here. The optional callback runs once the chooser has been started.
 */
public class ShareHelper {

    public static void share(Activity activity, Uri uri, String adPlacement, Runnable onShared) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        startChooser(activity, intent, onShared);
    }

    public static void share(Activity activity, ArrayList<Uri> uris, String adPlacement, Runnable onShared) {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("image/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        startChooser(activity, intent, onShared);
    }

    private static void startChooser(Activity activity, Intent intent, Runnable onShared) {
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, null));
        if (onShared != null) {
            onShared.run();
        }
    }
}
