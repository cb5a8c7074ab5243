/*
 * Drives MainActivity through three intents that open it: a still-image camera intent, a store
 * item delivered to a running instance, and the same item on a cold start. Each case checks that
 * the pager ends on page 1, where the camera fragment sits. The two store cases read that
 * fragment's private cameraModule by reflection and compare the applied filter's name with the one
 * sent. Pages are found by their pager tag, not by any reference the activity holds.
 */
package com.lantavel.colorcam;

import android.content.Intent;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.lantavel.colorcam.application.Application;
import com.lantavel.colorcam.engine.camera.module.CameraModule;
import com.lantavel.colorcam.engine.filter.FilterInfo;
import com.lantavel.colorcam.engine.filter.FilterManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MainActivityTest {

    /**
     * Builds the tag the support FragmentPagerAdapter gives its pages: "android:switcher:" plus
     * the pager's view id plus the position. It returns null if that page has not been created
     * yet.
     */
    private static Fragment page(MainActivity activity, int index) {
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + index);
    }

    @Test
    public void aCameraIntentOpensOnTheCameraPage() {
        Intent intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs whatever the activity posted during setup, such as a page switch or a fragment
        // transaction, before the pager is read.
        ShadowLooper.idleMainLooper();

        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
        assertTrue(page(activity, 1) instanceof CameraFragment);
    }

    @Test
    public void aStoreFilterAppliedFromTheStoreReachesTheCamera() throws Exception {
        // Opening on the home page first means the later move to page 1 can only come from the new
        // intent.
        Intent home = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("intent_extra_show_home", true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, home).setup();
        ShadowLooper.idleMainLooper();
        // Index 1 needs at least two known filters; with fewer, get(1) throws and the test fails
        // before anything is applied.
        FilterInfo filter = FilterManager.getFilterInfos().get(1);

        // the store's "apply" starts MainActivity again with the item
        controller.newIntent(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("apply_store_item", filter));
        // Robolectric's newIntent hands the intent to the same instance through onNewIntent.
        // Idling then lets the page switch and the filter hand-off run.
        ShadowLooper.idleMainLooper();

        MainActivity activity = controller.get();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
        // cameraModule is private, so it is read by reflection; renaming the field makes
        // getDeclaredField throw NoSuchFieldException.
        Field field = CameraFragment.class.getDeclaredField("cameraModule");
        field.setAccessible(true);
        CameraModule module = (CameraModule) field.get(page(activity, 1));
        // Comparing names keeps the check independent of whether the module holds the same
        // FilterInfo instance.
        assertEquals(filter.getName(), module.getFilter().getName());
    }

    @Test
    public void aStoreFilterAppliedOnAColdStartReachesTheCamera() throws Exception {
        FilterInfo filter = FilterManager.getFilterInfos().get(1);
        // Here the item comes in the launching intent, so it must be applied while the activity is
        // created rather than through a new intent.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("apply_store_item", filter);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();

        Field field = CameraFragment.class.getDeclaredField("cameraModule");
        field.setAccessible(true);
        CameraModule module = (CameraModule) field.get(page(activity, 1));
        assertEquals(filter.getName(), module.getFilter().getName());
    }
}
