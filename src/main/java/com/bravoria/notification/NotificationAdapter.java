/*
 * Shows TaskRunner messages in a RecyclerView, sorted oldest first once when the adapter is built.
 * Each row is inflated from one layout and filled with the item's content and its formatted time.
 * A tap on any row goes to the configured notification handler's onMessageClick, with no item or
 * position passed.
 */
package com.bravoria.notification;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravoria.call.R;
import com.bravoria.call.manager.CallManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> {

    /**
     * Sorts ascending by time, so an item at 1000 comes before one at 2000. Long.compare avoids
     * the overflow that subtracting two longs could cause.
     */
    private static final Comparator<TaskRunner> TIME_COMPARATOR
            = new Comparator<TaskRunner>() {
        @Override
        public int compare(TaskRunner o1, TaskRunner o2) {
            return compareByTime(o1, o2);
        }

        public int compareByTime(TaskRunner lhs, TaskRunner rhs) {
            return Long.compare(lhs.time, rhs.time);
        }
    };

    private ArrayList<TaskRunner> items;

    public NotificationAdapter(ArrayList<TaskRunner> items) {
        this.items = items;
        // Sorts the caller's list in place and keeps that same object, so the caller sees the new
        // order and later changes to the list show up on the next bind.
        Collections.sort(this.items, TIME_COMPARATOR);
    }

    @Override
    public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.acb_phone_notification_recyclerview_item, parent, false);
        return new NotificationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(NotificationViewHolder holder, int position) {
        holder.messageView.setText(items.get(position).content);
        holder.dateView.setText(items.get(position).getTimeText());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click carries no position or item, so the handler cannot tell which row was
                // tapped.
                CallManager.getInstance().getConfig().getNotificationHandler().onMessageClick();
            }
        });
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public static class NotificationViewHolder extends RecyclerView.ViewHolder {

        TextView messageView;
        TextView dateView;

        public NotificationViewHolder(View itemView) {
            super(itemView);
            messageView = (TextView) itemView.findViewById(R.id.message_content);
            dateView = (TextView) itemView.findViewById(R.id.message_date);
        }

    }

}
