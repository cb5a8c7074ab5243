/*
 * Root layout for the lock screen. After inflation it adds immersive, behind-the-bars layout and
 * fullscreen system UI flags to whatever flags the view already has. Every constructor chains to
 * the three-argument one, which calls init, an empty method that subclasses can override.
 */
package com.welrovan;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class LockScreenRootView extends FrameLayout {

    public LockScreenRootView(Context context) {
        this(context, null);
    }

    public LockScreenRootView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LockScreenRootView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();

    }

    public void init() {
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Full screen: hide the status bar and lay out behind the navigation bar
        int systemUIVisibility = getSystemUiVisibility();
        // API 19 is KitKat, where immersive sticky mode appeared; API 16 is Jelly Bean, where the
        // layout flags appeared.
        if (Build.VERSION.SDK_INT >= 19) {
            systemUIVisibility |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        if (Build.VERSION.SDK_INT >= 16) {
            systemUIVisibility |=
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }
        systemUIVisibility |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        setSystemUiVisibility(systemUIVisibility);
    }

}
