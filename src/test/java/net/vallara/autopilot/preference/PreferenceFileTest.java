/*
 * Checks that values written through separate PreferenceFile handles are read back through a third
 * handle of the same name, while a handle of another name does not see them. The test first makes
 * PreferenceProvider reachable under the authority of its base URI.
 */
package net.vallara.autopilot.preference;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PreferenceFileTest {

    @Test
    public void valuePutThroughOneFileIsReadThroughAnother() {
        Application app = RuntimeEnvironment.getApplication();
        String authority = PreferenceProvider.getBaseUri(app).getAuthority();
        // The provider is set up only when no provider already resolves for that authority, so it
        // is never registered twice.
        if (app.getPackageManager().resolveContentProvider(authority, 0) == null) {
            Robolectric.setupContentProvider(PreferenceProvider.class, authority);
        }

        // Each write goes through a fresh handle, so the reads below pass only if the values
        // outlive that handle.
        PreferenceFile.open(app, "PREFS_AUTO_PILOT").putString("region.countrycode", "FR");
        PreferenceFile.open(app, "PREFS_AUTO_PILOT").putLong("session.last_session_end_time", 42L);

        PreferenceFile other = PreferenceFile.open(app, "PREFS_AUTO_PILOT");
        assertEquals("FR", other.getString("region.countrycode", ""));
        assertEquals(42L, other.getLong("session.last_session_end_time", 0));
        // Another file name is another file.
        assertEquals("", PreferenceFile.open(app, "OTHER").getString("region.countrycode", ""));
    }
}
