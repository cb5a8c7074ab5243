/*
 * Base for screens that inflate a layout and show an action-bar title, both supplied by the
 * subclass, with an up button that closes the screen. Subclasses must return valid layout and
 * string resource ids, because onCreate uses both right after super.onCreate. Status bar styling
 * depends on the API level.
 */
package com.quatatro.lockscreen.common;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.View;

import com.tormerio.feature.common.ActionBarHelper;
import com.tormerio.app.framework.activity.BaseAppCompatActivity;
import com.tormerio.keyboardutils.R;

public abstract class ToolbarActivity extends BaseAppCompatActivity {

    protected abstract int getLayoutResId();

    protected abstract int getTitleResId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());

        ActionBarHelper.setActionBarTitle(this, getString(getTitleResId()),
                ContextCompat.getColor(this, R.color.material_text_black_primary), -1, true);

        // From API 23 the bar is made transparent with dark icons, using the light-status-bar flag
        // that exists only from that level; older versions get a solid black bar instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActionBarHelper.setTransparentStatusBar(this);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            ActionBarHelper.setStatusBarColor(this, Color.BLACK);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home/up button finishes this activity rather than navigating to a parent screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
