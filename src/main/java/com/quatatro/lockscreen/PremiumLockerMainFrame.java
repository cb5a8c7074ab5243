package com.quatatro.lockscreen;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.tormerio.keyboardutils.R;

/**
 * The premium locker's main page (layout premium_locker_main_frame): clock, date and the search
 * entry that opens PremiumLockerSearchActivity.
 */
public class PremiumLockerMainFrame extends FrameLayout {

    public PremiumLockerMainFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findViewById(R.id.locker_search_entry).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), PremiumLockerSearchActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }
        });
    }
}
