/*
 * Robolectric tests that open the store screens against a local ContentServer. They check what
 * each tab lists, how filter group cards are coloured, and that a sticker group and a filter can
 * be downloaded and then applied. Each test starts a fresh server and writes its base URL into the
 * app config before any screen opens, then stops the server afterwards. Screens are built with
 * Robolectric, laid out at a fixed size so their lists bind rows, and the main looper is idled so
 * posted work runs. Downloads finish off the main thread, so the download tests poll through await
 * until the button text or the filter state changes.
 */
package com.lantavel.colorcam.store.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lantavel.colorcam.EditPhotoActivity;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.album.activity.AlbumActivity;
import com.lantavel.colorcam.album.media.DisplayUtils;
import com.lantavel.colorcam.engine.filter.FilterGroup;
import com.lantavel.colorcam.engine.filter.FilterInfo;
import com.lantavel.colorcam.engine.filter.FilterManager;
import com.lantavel.colorcam.sticker.StickerGroup;
import com.lantavel.colorcam.sticker.StickerManager;
import com.lantavel.colorcam.store.fragment.FilterStoreFragment;
import com.lantavel.colorcam.store.fragment.LiveStickerStoreFragment;
import com.lantavel.colorcam.store.fragment.StickerStoreFragment;
import com.lantavel.colorcam.utils.CameraNewMarkUtil;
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
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class StoreActivityTest {
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        // The port passed is 0; the tests read the real address back through getBaseUrl rather
        // than assuming one.
        server = ContentServer.start(0);
        // Points the app's remote download URL at this test server, so every download the screens
        // start in these tests goes to it; it has to be set before any activity is built.
        HSConfig.getMap("Application", "Server").put("RemoteContentDownloadURL", server.getBaseUrl());
        DisplayUtils.init(RuntimeEnvironment.getApplication());
        // ImageLoader is a process-wide singleton, so the guard keeps init from running a second
        // time when several tests share one process.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(RuntimeEnvironment.getApplication()));
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void layout(View view) {
        // RecyclerView only creates and binds view holders after a measure and layout pass;
        // without this, findViewHolderForAdapterPosition returns null. The fixed size is 480 by
        // 1600 pixels.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 1600);
    }

    /** Idles the main looper until the condition holds (downloads run on a worker thread). */
    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds with a 10 ms sleep each, so roughly 5 seconds at most; each round idles
        // the main looper so results posted from the worker thread get delivered.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // One last idle and check after the loop, so a condition met during the final sleep still
        // passes; otherwise the test fails with "timed out".
        ShadowLooper.idleMainLooper();
        assertTrue("timed out", done.getAsBoolean());
    }

    private static StoreActivity openStore(String tab) {
        // The tab key picks the page the pager opens on; entry_from is passed as 2.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoreActivity.class)
                .putExtra("intent_key_default_tab", tab).putExtra("entry_from", 2);
        // setup drives the activity through create, start and resume, and the idle afterwards runs
        // work posted during that, so the pager has attached its current page.
        StoreActivity activity = Robolectric.buildActivity(StoreActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static Fragment currentPage(StoreActivity activity) {
        ViewPager pager = activity.findViewById(R.id.store_view_pager);
        // FragmentPagerAdapter tags each page fragment "android:switcher:" plus the pager id and
        // the position, so the page on screen is found by building that tag from the current item.
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.store_view_pager + ":" + pager.getCurrentItem());
    }

    @Test
    public void eachTabOpensOnItsContentWithAnAdSlot() {
        StoreActivity filters = openStore("tab_filter");
        assertTrue(currentPage(filters) instanceof FilterStoreFragment);
        RecyclerView filterList = (RecyclerView) currentPage(filters).getView();
        // Two groups from the config and the ad slot at position 1.
        assertEquals(FilterManager.getFilterGroups().size() + 1, filterList.getAdapter().getItemCount());
        // The ad row is told apart by its view type, 100, not by its content.
        assertEquals(100, filterList.getAdapter().getItemViewType(1));

        StoreActivity stickers = openStore("tab_sticker");
        assertTrue(currentPage(stickers) instanceof StickerStoreFragment);
        RecyclerView stickerList = (RecyclerView) currentPage(stickers).getView();
        // Lay out first so the row at position 0 is bound and has a view holder.
        layout(stickerList);
        RecyclerView.ViewHolder first = stickerList.findViewHolderForAdapterPosition(0);
        assertEquals("Cute", ((TextView) first.itemView.findViewById(R.id.tv_sticker_name)).getText().toString());

        StoreActivity live = openStore("tab_live_sticker");
        assertTrue(currentPage(live) instanceof LiveStickerStoreFragment);
        // The live sticker page holds its group tabs in a RecyclerView of their own inside the
        // fragment's view.
        RecyclerView tabs = currentPage(live).getView().findViewById(R.id.store_live_sticker_group_tab_view);
        // hot, new and the config group "Animals"
        assertEquals(3, tabs.getAdapter().getItemCount());
    }

    @Test
    public void eachFilterGroupCardShowsItsShortNameInItsOwnColour() {
        RecyclerView list = (RecyclerView) currentPage(openStore("tab_filter")).getView();
        layout(list);
        // the two config groups, either side of the ad slot
        View first = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.filter_short_name);
        // Adapter position 2 maps to group index 1, because the ad row takes position 1.
        View second = list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.filter_short_name);
        // The short name's background is a GradientDrawable, and its colour must equal the group's
        // colour string as parsed by Color.parseColor.
        assertEquals(Color.parseColor(FilterManager.getFilterGroups().get(0).getColor()), ((GradientDrawable) first.getBackground()).getColor().getDefaultColor());
        assertEquals(Color.parseColor(FilterManager.getFilterGroups().get(1).getColor()), ((GradientDrawable) second.getBackground()).getColor().getDefaultColor());
    }

    @Test
    public void stickerGroupIsDownloadedFromTheContentServerAndAppliedInTheAlbum() throws Exception {
        // The group is taken from the manager's list by the name the content server serves.
        StickerGroup group = StickerManager.getInstance().findGroupByName(ContentServer.STICKER_GROUP);
        // The group keeps the sticker list it last read; an earlier test of this run may have left one.
        group.refreshStickers();
        // Before its detail page has ever been opened, the group still carries the "new" mark.
        assertTrue(CameraNewMarkUtil.isNew("sticker", group.getName()));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoreStickerDetailActivity.class)
                .putExtra("sticker_group_bundle", group).putExtra("entry_from", 2).putExtra("from", "store");
        StoreStickerDetailActivity activity = Robolectric.buildActivity(StoreStickerDetailActivity.class, intent).setup().get();
        // Opening the group's page clears its "new" mark.
        assertFalse(CameraNewMarkUtil.isNew("sticker", group.getName()));

        View button = activity.findViewById(R.id.store_sticker_download_btn);
        // The decor view is laid out so the button has a size, and the idle runs anything the page
        // posted while it was set up.
        layout(activity.getWindow().getDecorView());
        ShadowLooper.idleMainLooper();
        // The first click starts the download; await then waits for the same button to read
        // "apply", which is how the page shows the download has ended.
        button.performClick();
        await(() -> ((TextView) button).getText().toString().equals(activity.getString(R.string.apply)));
        // A new StickerGroup built from the name reads the download state afresh, apart from the
        // instance the page holds.
        assertTrue(new StickerGroup(group.getName()).isDownloaded());

        // The second click, on "apply", must start AlbumActivity with the group passed as
        // apply_store_item.
        button.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(group, started.getParcelableExtra("apply_store_item"));
    }

    @Test
    public void filterOfAGroupIsDownloadedAndAppliedInTheEditor() throws Exception {
        FilterGroup group = null;
        // Picks the group whose first filter is the one the server serves; if several groups
        // match, the last one wins, and if none matches the assert below fails.
        for (FilterGroup g : FilterManager.getFilterGroups()) {
            if (g.getFilters().get(0).getName().equals(ContentServer.FILTER)) {
                group = g;
            }
        }
        assertNotNull(group);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoreFilterDetailActivity.class)
                .putExtra("filter_info_bundle", group).putExtra("entry_from", 1).putExtra("from", "store");
        StoreFilterDetailActivity activity = Robolectric.buildActivity(StoreFilterDetailActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.store_filter_detail_rv);
        // the back button lies above the group's title, not over it
        View title = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.filter_name);
        // The back button's bottom must not reach below the title's top, taken as the list's top
        // plus the title's offset within its row.
        assertTrue(activity.findViewById(R.id.store_filter_detail_back_btn).getBottom() <= list.getTop() + title.getTop());
        layout(list);
        // Row 1 is the group's filter, and before any download its status reads as free.
        TextView status = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.filter_status);
        assertEquals(activity.getString(R.string.store_text_free), status.getText().toString());

        // Clicks closer together than 500 ms count as one (CommonUtils.isDoubleClick).
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // This click starts the filter download; await then polls FilterManager until the filter
        // reports itself downloaded.
        status.performClick();
        await(() -> FilterManager.findFilterInfo(ContentServer.FILTER).isDownloaded());
        // The row is bound again once the download ends, so the list is laid out again and the
        // status view fetched anew rather than reusing the old reference.
        layout(list);
        status = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.filter_status);
        assertEquals(activity.getString(R.string.apply), status.getText().toString());

        // The clock is moved on a second time so the apply click is not taken as a double click on
        // the earlier one.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        status.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditPhotoActivity.class.getName(), started.getComponent().getClassName());
        // The editor must receive a FilterInfo named after the filter that was just downloaded.
        assertEquals(ContentServer.FILTER, ((FilterInfo) started.getParcelableExtra("apply_store_item")).getName());
    }
}
