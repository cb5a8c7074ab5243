/*
 * Gives callers static entry points to session tracking by invoking the matching METHOD_ name on
 * SessionProvider, so the counts live with the SessionManager singleton of the process that hosts
 * the provider.
 */
package net.vallara.autopilot.session;

import android.content.Context;
import android.os.Bundle;

import net.vallara.autopilot.utils.ProviderCaller;

public class SessionBridge {


    public static void initialize(Context context) {
        ProviderCaller.call(context, SessionProvider.getBaseUri(context), "METHOD_INITIALIZE", null, null);
    }

    public static void onActivityStart(Context context) {
        ProviderCaller.call(context, SessionProvider.getBaseUri(context), "METHOD_ON_ACTIVITY_START", null, null);
    }

    public static void onActivityStop(Context context) {
        ProviderCaller.call(context, SessionProvider.getBaseUri(context), "METHOD_ON_ACTIVITY_STOP", null, null);
    }

    public static int getCurrentSessionId(Context context) {
        Bundle result = ProviderCaller.call(context, SessionProvider.getBaseUri(context), "METHOD_GET_CURRENT_SESSION_ID", null, null);
        // A null result gives 0, as does a Bundle without EXTRA_SESSION_ID.
        return result == null ? 0 : result.getInt("EXTRA_SESSION_ID");
    }

}
