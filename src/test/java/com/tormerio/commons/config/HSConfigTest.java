/*
 * Checks the static config reader against the configuration bundled with the app, run under
 * Robolectric with AppContext. A path that exists returns its value as a string, an integer or an
 * existence flag. A path that does not exist returns a default: the explicit one, an empty string
 * or an empty list. The second test covers the overload that takes the default first and the path
 * after it as an array.
 */
package com.tormerio.commons.config;

import com.tormerio.app.framework.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class HSConfigTest {

    @Test
    public void presentPathIsReadFromTheBundledFileAndAbsentPathGivesTheDefault() {
        assertEquals("http://127.0.0.1:8082", HSConfig.getString("libCommons", "Domain"));
        assertEquals(12, HSConfig.getInteger("libCommons", "AppID"));
        assertTrue(HSConfig.exists("Application", "Policy", "ShouldOpenHome"));

        assertFalse(HSConfig.exists("Application", "NoSuchSection", "Key"));
        // Here the first argument is the default, and the 7 comes back because the section is
        // absent.
        assertEquals(7, HSConfig.getInteger(7, "Application", "NoSuchSection", "Key"));
        assertEquals("", HSConfig.getString("Application", "NoSuchSection", "Key"));
        assertTrue(HSConfig.getList("Application", "NoSuchSection").isEmpty());
    }

    @Test
    public void defaultFirstFormReadsOnlyThePathAfterTheDefault() {
        // WeatherQuery passes the default first; IapStore passes the path alone.
        assertEquals("http://127.0.0.1:8082", HSConfig.getString("", new String[]{"libCommons", "Domain"}));
        // With four plain strings the call binds to the path-only form, so "libIAP" is the first
        // path segment, not a default. Only an explicit String[] selects the default-first form.
        assertEquals("12", HSConfig.getString("libIAP", "Verify", "ByServer", "AppID"));
        // libCommons holds nested keys rather than a string, so the lookup falls back to the
        // default "x".
        assertEquals("x", HSConfig.getString("x", new String[]{"libCommons"}));
    }
}
