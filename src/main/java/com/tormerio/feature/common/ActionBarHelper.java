/*
 * Sets up an activity's support toolbar and its window system bars. The setActionBarTitle
 * overloads all lead to the five-argument version, which defaults the title color to white and the
 * up indicator to shown. That version finds the toolbar under R.id.action_bar and blanks the
 * toolbar's own title. It then adds a custom title TextView, colors the toolbar, installs it as
 * the support action bar, and adds either elevation or a separator line. The status and navigation
 * bar methods change the window directly on Lollipop and later. Below Lollipop,
 * setNavigationBarColorCompat imitates a navigation bar color by sizing and tinting a background
 * view.
 */
package com.tormerio.feature.common;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatatro.lockscreen.common.LockScreenViewUtils;
import com.tormerio.keyboardutils.R;
import com.tormerio.keyboardutils.display.DisplayUtils;

public class ActionBarHelper {

    public static void setActionBarTitle(android.support.v7.app.AppCompatActivity activity, String title, int backgroundColor) {
        setActionBarTitle(activity, title, backgroundColor, true);
    }

    public static void setActionBarTitle(android.support.v7.app.AppCompatActivity activity, String title, int backgroundColor, boolean showHomeAsUpIndicator) {
        setActionBarTitle(activity, title, Color.WHITE, backgroundColor, showHomeAsUpIndicator);
    }

    public static void setActionBarTitle(android.support.v7.app.AppCompatActivity activity, String title, int titleTextColor,
                                         int backgroundColor, boolean showHomeAsUpIndicator) {
        // The action_bar view must be either the Toolbar itself or a LinearLayout that wraps one
        // under inner_tool_bar, because the casts below assume one of those two shapes.
        final View actionBarView = activity.findViewById(R.id.action_bar);
        assert actionBarView != null;
        if (actionBarView != null) {
            Toolbar toolbar;
            if (actionBarView instanceof LinearLayout) {
                toolbar = (Toolbar) actionBarView.findViewById(R.id.inner_tool_bar);
            } else {
                toolbar = (Toolbar) actionBarView;
            }
            assert toolbar != null;

            if (toolbar != null) {
                // The built-in title is cleared so that only the TextView added below shows the
                // title text.
                toolbar.setTitle("");

                TextView titleView = new TextView(activity);
                // The shared setup receives the inverted flag, so it gets true exactly when no up
                // arrow will be shown.
                LockScreenViewUtils.setupTitleView(titleView, !showHomeAsUpIndicator);
                titleView.setTextColor(titleTextColor);
                titleView.setText(title);
                toolbar.addView(titleView);

                toolbar.setBackgroundColor(backgroundColor);

                // This must run before getSupportActionBar is called below, so that the call
                // returns the action bar backed by this toolbar.
                activity.setSupportActionBar(toolbar);

                // API 21 and later show a shadow through elevation. Older versions have no
                // elevation, so a separator view is shown instead, but only if the layout contains
                // one.
                if (DisplayUtils.isApi21Plus) {
                    actionBarView.setElevation(activity.getResources().getDimensionPixelSize(R.dimen.app_bar_elevation));
                } else {
                    View separateLine = activity.findViewById(R.id.toolbar_separate_line);
                    if (separateLine != null) {
                        separateLine.setVisibility(View.VISIBLE);
                    }
                }

                // When the flag is false, the home and up display options keep whatever values the
                // action bar already had.
                if (showHomeAsUpIndicator) {
                    activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setTransparentStatusBar(Activity activity) {
        // Before Lollipop this method does nothing. For setStatusBarColor to take effect,
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set and FLAG_TRANSLUCENT_STATUS must be
        // cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(android.support.v4.content.ContextCompat.getColor(activity, android.R.color.white));
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setStatusBarColor(Activity activity, int statusBarColor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(statusBarColor);
        }
    }

    /**
     * On Lollipop and later the window colors the navigation bar itself. Earlier versions fall
     * back to a view painted in the navigation bar's place.
     */
    public static void setNavigationBarColor(Activity activity, int navigationBarColor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.setNavigationBarColor(navigationBarColor);
        } else {
            setNavigationBarColorCompat(activity, navigationBarColor);
        }
    }

    public static void setNavigationBarColorCompat(Activity activity, int color) {
        View bgView = ViewUtils.findView(activity, R.id.navigation_bar_bg_v);
        if (bgView != null) {
            // A transparent color hides the background view, and so does a device that reports a
            // navigation bar height of 0.
            if (color == Color.TRANSPARENT) {
                bgView.setVisibility(View.GONE);
            } else {
                int navigationBarSize = DisplayUtils.getNavigationBarSize(activity);
                if (navigationBarSize == 0) {
                    bgView.setVisibility(View.GONE);
                } else {
                    // The strip fills the full width and takes the navigation bar's height, with
                    // ignoreInsets set on the InsetAwareLayout params. For example, a navigation
                    // bar 144 px tall gives a strip 144 px tall.
                    InsetAwareLayout.ExtendedLayoutParams lp = new InsetAwareLayout.ExtendedLayoutParams(
                            InsetAwareLayout.ExtendedLayoutParams.MATCH_PARENT, InsetAwareLayout.ExtendedLayoutParams.WRAP_CONTENT);
                    lp.ignoreInsets = true;
                    lp.height = navigationBarSize;
                    bgView.setLayoutParams(lp);
                    lp.gravity = Gravity.BOTTOM;
                    bgView.setBackgroundColor(color);
                    bgView.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
