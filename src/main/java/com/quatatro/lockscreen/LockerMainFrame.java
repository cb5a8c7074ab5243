package com.quatatro.lockscreen;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.quatatro.lockscreen.swipe.SwipeCallback;
import com.quatatro.lockscreen.swipe.SwipeTouchListener;
import com.tormerio.keyboardutils.R;

/**
 * The locker's main page (layout locker_main_frame): clock, date and the search entry. Sliding it
 * up goes to the pager's blank page 0.
 */
public class LockerMainFrame extends FrameLayout {

    private Context activityContext;

    public LockerMainFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findViewById(R.id.locker_search_entry).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activityContext, PremiumLockerSearchActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activityContext.startActivity(intent);
            }
        });
    }

    /** The context that starts the search screen. */
    public void setActivityContext(Context context) {
        this.activityContext = context;
    }

    public void setSlidingUpCallback(SwipeCallback callback) {
        setOnTouchListener(new SwipeTouchListener(0, callback));
    }
}
