// Stand-in for the Fabric SDK's kit type (a service started through Fabric.with): crash
// reporting can't be had here; see com.crashlytics.android.Crashlytics.
package io.fabric.sdk.android;

public abstract class Kit {
}
