package com.tormerio.feature.common;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import com.tormerio.keyboardutils.display.DisplayUtils;

import java.lang.reflect.Field;

public class ViewUtils {

    /**
     * Unchecked cast: a wrong T throws ClassCastException at the caller's assignment, not here.
     */
    public static <T extends View> T findView(Activity activity, int viewId) {
        return (T) activity.findViewById(viewId);
    }

    public static <T extends View> T findView(View view, int viewId) {
        return (T) view.findViewById(viewId);
    }

    /**
     * 同时设置 marginLeft 和 marginRight，适配右向左布局，不要用在仅支持左向右布局的位置！
     * 给 RelativeLayout 类中的子 View 设置适配右向左的 margin，可以配合 android:layout_alignParentStart 和 android:layout_alignParentEnd 一起使用
     *
     * @param view   LayoutParams 必须是 ViewGroup.MarginLayoutParams 的子类
     * @param left   leftMargin
     * @param top    topMargin
     * @param right  rightMargin
     * @param bottom bottomMargin
     */
    public static void setMargins(View view, int left, int top, int right, int bottom) {
        // Does nothing for a null view or for layout params without margins.
        if (view != null && view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

            boolean isRightToLeft = false;
            // In edit mode (layout preview) the RTL lookup is skipped and left-to-right is used.
            if (!view.isInEditMode()) {
                isRightToLeft = DisplayUtils.isRtlLayout();
            }

            // In right-to-left layouts the sides swap: (16, 0, 4, 0) gives leftMargin 4 and
            // rightMargin 16.
            marginLayoutParams.setMargins(isRightToLeft ? right : left, top, isRightToLeft ? left : right, bottom);
            view.requestLayout();
        }
    }

    public static Rect getGlobalVisibleRect(View view) {
        // Returns a new Rect on each call.
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);

        return rect;
    }

    /**
     * Gets the background color of a View, if available, and transparent otherwise.
     *
     * @param view View to get the background color of
     * @return Background ColorInt, or transparent if it's not a color drawable
     */
    public static int getBackgroundColor(View view) {
        Drawable background = view.getBackground();
        if (background instanceof ColorDrawable) {
            ColorDrawable colorDrawable = (ColorDrawable) background;
            // From Honeycomb, getColor is used directly. Older versions read the color through
            // private fields, and any failure falls through to transparent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                return colorDrawable.getColor();
            }
            try {
                Field mStateField = colorDrawable.getClass().getDeclaredField("mState");
                mStateField.setAccessible(true);
                Object mState = mStateField.get(colorDrawable);

                Field mUseColorField = mState.getClass().getDeclaredField("mUseColor");
                mUseColorField.setAccessible(true);
                return mUseColorField.getInt(mState);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return Color.TRANSPARENT;
    }

}
