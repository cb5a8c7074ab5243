/*
 * Checks the challenge page. ChallengeActivity shows its bundled texts, loads its gallery pictures
 * over HTTP from a local ContentServer, and opens the challenge group either in the browser or,
 * when the Facebook app package is installed, through that app's own link form. setUp starts the
 * server, rewrites the config's picture URLs to it with pointChallengeAt, and sets up DisplayUtils
 * and the shared ImageLoader before any activity is built. tearDown stops the server.
 */
package com.lantavel.colorcam.home;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantavel.colorcam.R;
import com.lantavel.colorcam.album.media.DisplayUtils;
import com.lantavel.colorcam.utils.ContentServer;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.config.HSConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.tormerio.keyboardutils.purchase.RemoveAdsManagerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class ChallengeActivityTest {
    private ContentServer server;

    /** Points the bundled challenge pictures' URLs at the given content server's port. */
    @SuppressWarnings("unchecked")
    static void pointChallengeAt(ContentServer server) {
        // Edits the map HSConfig returns in place; the tests rely on the activity reading these
        // same edited values.
        Map<String, Object> challenge = HSConfig.getMap("Application", "Home", "Challenge");
        String bundledBase = "http://127\\.0\\.0\\.1:\\d+/content/";
        challenge.put("entryUrl", ((String) challenge.get("entryUrl")).replaceFirst(bundledBase, server.getBaseUrl()));
        ((List<String>) challenge.get("galleryUrlList")).replaceAll(url -> url.replaceFirst(bundledBase, server.getBaseUrl()));
    }

    @Before
    public void setUp() throws Exception {
        // The server is started with port 0, and the address it really listens on is read back
        // through getBaseUrl.
        server = ContentServer.start(0);
        pointChallengeAt(server);
        DisplayUtils.init(RuntimeEnvironment.getApplication());
        // ImageLoader is shared across the tests of the run, so it is set up here unless an
        // earlier test already did.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(RuntimeEnvironment.getApplication()));
        }
        // A fixed group URL, so both tests can compare the started intent's data against it.
        HSConfig.getMap("Application", "Home", "Challenge").put("facebookUrl", "https://www.facebook.com/groups/colorcam");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ChallengeActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChallengeActivity.class)
                .putExtra("challenge_activity_entry_from", "home_click");
        // setup() runs create, start and resume, so the views read below belong to a resumed
        // activity.
        return Robolectric.buildActivity(ChallengeActivity.class, intent).setup().get();
    }

    @Test
    public void pageShowsTheBundledTextsAndServedGalleryAndItsButtonOpensTheChallengeInTheBrowser() throws Exception {
        ChallengeActivity activity = open();
        assertEquals("Smile challenge\nTake a selfie with your favourite filter.",
                ((TextView) activity.findViewById(R.id.challenge_first_text_view)).getText().toString());
        assertEquals("How to join\nTap Join and post your photo to the challenge group.",
                ((TextView) activity.findViewById(R.id.challenge_second_text_view)).getText().toString());
        assertEquals("Gallery\nThe best photos so far are shown below.",
                ((TextView) activity.findViewById(R.id.challenge_third_text_view)).getText().toString());

        RecyclerView gallery = activity.findViewById(R.id.challenge_gallery_rv);
        assertEquals(4, gallery.getAdapter().getItemCount());
        ImageView firstPicture = gallery.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.challenge_gallery_item_iv);
        // The picture loads off the main thread, so waitFor polls until a BitmapDrawable has been
        // set.
        waitFor(() -> firstPicture.getDrawable() instanceof BitmapDrawable);
        assertTrue(firstPicture.getDrawable() instanceof BitmapDrawable);
        // The server records request paths. Both the entry picture and the first gallery picture
        // must have been fetched from it, and the recorded list goes into the failure message.
        assertTrue(server.getRequests().toString(), server.getRequests().containsAll(Arrays.asList("Challenge/entry.png", "Challenge/gallery1.png")));

        activity.findViewById(R.id.challenge_button).performClick();
        // Robolectric records the intent the click started instead of opening a page; it is read
        // back here.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://www.facebook.com/groups/colorcam", started.getDataString());
    }

    @Test
    public void withTheFacebookAppInstalledTheChallengeOpensInIt() {
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        // Registering the package makes the package manager report the app as installed, which
        // changes the link the click below starts.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(facebook);
        ChallengeActivity activity = open();

        activity.findViewById(R.id.challenge_check_more).performClick();
        // The same group URL comes back wrapped in the app's own link form.
        assertEquals("fb://facewebmodal/f?href=https://www.facebook.com/groups/colorcam",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
