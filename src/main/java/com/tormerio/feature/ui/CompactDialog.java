/*
 * Wraps a support AlertDialog built around an inflated layout with an optional top image, a
 * title/description content area and OK/cancel buttons, exposing hook methods for subclasses to
 * override. The constructor picks the layout by asking getTopImageDrawable, then configureBuilder
 * creates the dialog, and setupContent fills the views unless isCustomLayout returns true. show
 * only proceeds once content is ready, registers the dialog in a static list shared by all
 * instances, and may narrow the window to the top image's width. Entries leave that list on
 * dismiss or when the window's decor view detaches, and dismissAllDialogs closes everything still
 * listed.
 */
package com.tormerio.feature.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormerio.app.analytics.EventLogger;
import com.tormerio.commons.utils.Logger;
import com.tormerio.feature.common.ViewUtils;
import com.tormerio.keyboardutils.R;
import com.tormerio.keyboardutils.display.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class CompactDialog {

    private static final String TAG = CompactDialog.class.getSimpleName();

    /**
     * Static, so it holds shown dialogs across all instances; show adds entries and the dismiss
     * and detach listeners remove them.
     */
    private static List<Dialog> dialogs = new ArrayList<Dialog>();
    /**
     * Attached to the decor view in show, so a window torn down without a dismiss callback still
     * leaves the static list.
     */
    private final View.OnAttachStateChangeListener detachListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            dialogs.remove(dialog);
        }
    };
    protected final View rootView;
    protected Activity activity;
    private final LayoutInflater inflater;
    private int topImageWidth;
    protected ImageView topImage;
    private TextView titleView;
    private TextView descView;
    private boolean contentReady;
    private Dialog dialog;

    public CompactDialog(Context context) {
        this(context, 0);
    }

    public CompactDialog(Context context, int theme) {
        // The context must be an Activity, or this cast throws ClassCastException; it is later
        // checked for isFinishing before showing.
        activity = (Activity) context;
        inflater = LayoutInflater.from(context);

        // Called before any subclass fields are assigned, so an override must not depend on its
        // own instance state.
        if (getTopImageDrawable() == null) {
            rootView = inflater.inflate(R.layout.dialog_compact_button_no_img, null);
        } else {
            rootView = inflater.inflate(R.layout.dialog_compact_button, null);
        }
        // A theme of 0 selects the default dialog style.
        configureBuilder(new android.support.v7.app.AlertDialog.Builder(context, theme == 0 ? R.style.DefaultCompatDialog : theme));
        // When a subclass reports a custom layout, contentReady stays false and show returns false
        // unless setupContent is called elsewhere.
        if (!isCustomLayout()) {
            setupContent(context);
        }
    }

    /**
     * Creates and stores the dialog, so an override must call this or dismiss, cancel and show
     * have no dialog to act on.
     */
    protected void configureBuilder(android.support.v7.app.AlertDialog.Builder builder) {
        builder.setView(rootView);
        builder.setCancelable(true);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Logger.d(TAG, "onDismiss");
                // Removes this instance's dialog rather than the callback argument, matching the
                // object that show added.
                dialogs.remove(CompactDialog.this.dialog);
                CompactDialog.this.onDismissed();

                EventLogger.logEvent( "tip_dismiss" );
            }
        });
        // Dialog.cancel runs this listener and then dismisses, so a cancel also reaches onDismiss
        // and logs the dismiss event.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Logger.d(TAG, "onCancel");
                CompactDialog.this.onCancelled();
            }
        });
        dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Logger.d(TAG, "OnShow");
                CompactDialog.this.onShown();
            }
        });
        // Together with setCancelable(true), back can cancel the dialog but a touch outside it
        // cannot.
        dialog.setCanceledOnTouchOutside(false);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void setupContent(Context context) {
        int elevation = context.getResources().getDimensionPixelSize(R.dimen.dialog_elevation);
        // Elevation is applied only on API 21 and above and only when the subclass allows it.
        if (DisplayUtils.isApi21Plus && supportsElevation()) {
            rootView.setElevation(elevation);
        }
        ViewGroup contentView = ViewUtils.findView(rootView, R.id.content_view);
        contentView.addView(createContentView(inflater, contentView));

        topImage = ViewUtils.findView(rootView,R.id.horizontal_top_image);
        applyTopImage(topImage);
        setupButtons(context);
        // Marks the views as filled so show may proceed.
        contentReady = true;
    }

    protected boolean isCustomLayout() {
        return false;
    }

    /**
     * 计算top image的宽度
     * @return 是否能计算出宽度
     */
    private boolean measureTopImage() {
        // A background image takes priority over the drawable when both are set; with neither,
        // topImageWidth keeps its earlier value and false is returned.
        if (topImage.getBackground() != null) {
            topImageWidth = topImage.getBackground().getIntrinsicWidth();
            return true;
        } else if (topImage.getDrawable() != null) {
            topImageWidth = topImage.getDrawable().getIntrinsicWidth();
            return true;
        }
        return false;
    }

    protected void applyTopImage(ImageView topImage) {
        // Sets the drawable on the field found in setupContent; the parameter is not read.
        this.topImage.setImageDrawable(getTopImageDrawable());
    }

    protected void setupButtons(Context context) {
        Button okBtn = ViewUtils.findView(rootView, R.id.ok_btn);
        View cancelBtn = ViewUtils.findView(rootView, R.id.cancel_btn);

        // Either button may be absent from the inflated layout, so each is wired only if found.
        if (okBtn != null) {
            okBtn.setText(getOkTextResId());
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The hook runs before dismiss, so onOkClick sees the dialog still showing.
                    onOkClick(v);
                    dismiss();
                }
            });
        }

        if (cancelBtn != null) {
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCancelClick(v);
                    // cancel fires onCancelled and then the dismiss path, unlike OK, which only
                    // dismisses.
                    cancel();
                }
            });
        }
    }

    /**
     * Also assigns titleView and descView, which setTitle and setDescription need; an override
     * that skips this leaves them unset.
     */
    protected View createContentView (LayoutInflater inflater, ViewGroup parent) {
        View contentView = inflater.inflate(R.layout.dialog_content_default, parent, false);
        titleView = ViewUtils.findView(contentView,R.id.dialog_title);
        descView = ViewUtils.findView(contentView,R.id.dialog_desc);
        setTitle(getTitleText());
        setDescription(getDescriptionText());
        return contentView;
    }

    protected final void setTitle(CharSequence title) {
        // Null or empty text hides the view entirely instead of showing a blank line.
        if (!TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        } else {
            titleView.setVisibility(View.GONE);
        }
    }

    protected final void setDescription(CharSequence desc) {
        if (!TextUtils.isEmpty(desc)) {
            descView.setVisibility(View.VISIBLE);
            descView.setText(desc);
        } else {
            descView.setVisibility(View.GONE);
        }
    }

    protected boolean supportsElevation() {
        return true;
    }


    // ------------------ override these ----------------- //


    protected Drawable getTopImageDrawable() {
        return null;
    }

    protected CharSequence getTitleText() {
        return "";
    }

    protected CharSequence getDescriptionText() {
        return "";
    }

    protected int getOkTextResId() {
        return R.string.ok;
    }

    protected void onOkClick(View v) {
    }

    protected void onCancelClick(View v) {
    }

    protected void onShown() {
    }

    protected void onCancelled() {
    }

    protected void onDismissed() {
    }

    protected boolean shouldLimitWidth() {
        return true;
    }

    public final Resources getAppResources() {
        return getAppContext().getResources();
    }

    public final Context getAppContext() {
        return activity.getApplicationContext();
    }

    // ------------------ public APIs ----------------- //


    /**
     * <p/>
     * 如果调用此方法时activity已经finish或dialog没有构建成功，那么不会显式dialog
     *
     * @return dialog是否成功显式
     */
    public final boolean show() {
        // Fails fast if the activity is gone, finishing, or content was never set up.
        if (activity != null && !activity.isFinishing() && contentReady) {
            // The image is hidden when no intrinsic width can be measured from its background or
            // drawable.
            if (measureTopImage()) {
                topImage.setVisibility(View.VISIBLE);
            } else {
                topImage.setVisibility(View.GONE);
            }
            try {
                // If showing throws, false is returned and the dialog is not added to the static
                // list.
                dialog.show();
            } catch (Exception e) {
                    return false;
            }
            dialogs.add(dialog);
            View windowDecor = dialog.getWindow().getDecorView();
            // Removing first prevents a duplicate listener when the same dialog is shown again.
            windowDecor.removeOnAttachStateChangeListener(detachListener);
            windowDecor.addOnAttachStateChangeListener(detachListener);

            // Example: image width 600 and decor padding 24 give minWidth 648; on a 1080-pixel
            // screen the cap is 1080 * 0.95 + 0.5 cast to 1026, so the width is 648. With zero
            // padding the cap becomes 1080 * 0.86 + 0.5 cast to 929.
            if (topImageWidth > 0 && shouldLimitWidth()) {
                topImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                int padding = 0;
                View decorView = dialog.getWindow().getDecorView();
                if (decorView != null) {
                    padding = decorView.getPaddingLeft();
                }
                int minWidth = topImageWidth + 2 * padding;
                // A wider screen fraction is allowed when the decor already adds side padding.
                float percent = padding > 0 ? 0.95f : 0.86f;
                int width = (int) (DisplayUtils.getScreenWidth(activity) * percent + 0.5f);
                dialog.getWindow().setLayout(Math.min(minWidth, width), ViewGroup.LayoutParams.WRAP_CONTENT);
                Logger.d(TAG, "rootView padding = " + padding);
            }
            return true;
        }
        return false;
    }

    /**
     * 消失Dialog
     */
    public final void dismiss() {
        dialog.dismiss();
    }

    /**
     * 取消Dialog
     */
    public final void cancel() {
        dialog.cancel();
    }

    /**
     * 消失所有dialog
     */
    public static void dismissAll() {
        dismissAllDialogs();
    }

    /**
     * 消失所有dialog
     */
    public static void dismissAllDialogs() {
        // Iterates over a copy so removals made by the dismiss and detach listeners do not disturb
        // the loop; clear then drops any entries that were not removed.
        for (Dialog dialog : new ArrayList<Dialog>(dialogs)) {
            dialog.dismiss();
        }
        dialogs.clear();
    }
}
