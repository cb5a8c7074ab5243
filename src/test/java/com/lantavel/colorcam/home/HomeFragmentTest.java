package com.lantavel.colorcam.home;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lantavel.colorcam.MainActivity;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.album.media.DisplayUtils;
import com.lantavel.colorcam.store.activity.StoreActivity;
import com.lantavel.colorcam.utils.ContentServer;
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
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class HomeFragmentTest {
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        server = ContentServer.start(0);
        HSConfig.getMap("Application", "Server").put("RemoteContentDownloadURL", server.getBaseUrl());
        DisplayUtils.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 3000);
    }

    @Test
    public void homePageShowsTheRowsAndItsEffectsTileOpensTheLiveStickerStore() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("intent_extra_show_home", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        HomeFragment home = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof HomeFragment) {
                home = (HomeFragment) fragment;
            }
        }
        assertNotNull(home);
        RecyclerView list = home.getView().findViewById(R.id.home_recyclerView);
        layout(list);
        // zoom header, function grid, New & Hot header card, New & Hot list, hot features
        assertEquals(5, list.getAdapter().getItemCount());
        View hotHeader = list.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("Cute", ((TextView) hotHeader.findViewById(R.id.tv_name)).getText().toString());

        RecyclerView functions = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.rv_func_items);
        layout(functions);
        functions.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("tab_live_sticker", started.getStringExtra("intent_key_default_tab"));
    }
}
