/*
 * Builds one inflated block per group from this package's NotificationCenter, each with a
 * RecyclerView of that group's items. Below the blocks go a close button and an ad fragment that
 * uses the same placement as the post-call card. An empty collection closes the screen at once.
 * The collection is cleared only when the screen really finishes, not when it is recreated.
 */
package com.bravoria.notification;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravoria.call.R;
import com.bravoria.call.manager.CallManager;
import com.bravoria.views.AdFragment;

import java.util.ArrayList;

/**
 * Shown at unlock after messages came in: one block per sender (newest sender first) with that
 * sender's messages, oldest first, and an ad below. Closing it empties the collected messages.
 */
public class NotificationMessageAlertActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<NotificationGroup> groups = NotificationCenter.getInstance().getGroups();
        // Nothing to show, so the screen finishes before the layout is set.
        if (groups.isEmpty()) {
            finish();
            return;
        }
        setContentView(R.layout.acb_phone_notification_message_alert);

        ViewGroup list = (ViewGroup) findViewById(R.id.message_groups);
        LayoutInflater inflater = LayoutInflater.from(this);
        // Walks a copy, so the loop does not depend on the center's list staying unchanged while
        // blocks are built.
        for (NotificationGroup group : new ArrayList<>(groups)) {
            // Passing false gives the block list's layout params; the block is attached by addView
            // below.
            View block = inflater.inflate(R.layout.acb_phone_notification_group_item, list, false);
            ((TextView) block.findViewById(R.id.message_sender)).setText(group.title);
            RecyclerView messages = (RecyclerView) block.findViewById(R.id.message_list);
            messages.setLayoutManager(new LinearLayoutManager(this));
            messages.setAdapter(new NotificationAdapter(group.items));
            list.addView(block);
        }

        findViewById(R.id.message_close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The ad is added only on first creation, because after a recreation the fragment manager
        // restores the fragment and adding it again would give two ads.
        if (savedInstanceState == null) {
            AdFragment adFragment = new AdFragment();
            Bundle args = new Bundle();
            args.putString("ad_placement", CallManager.getIdleAlertAdPlacement());
            adFragment.setArguments(args);
            getFragmentManager().beginTransaction().add(R.id.message_ad_container, adFragment).commit();
        }
    }

    @Override
    protected void onDestroy() {
        // A rotation destroys the screen without finishing it, so the messages are kept for the
        // recreated screen. Closing or back clears them.
        if (isFinishing()) {
            NotificationCenter.getInstance().clear();
        }
        super.onDestroy();
    }
}
