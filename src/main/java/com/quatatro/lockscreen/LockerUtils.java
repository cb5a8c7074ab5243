/*
 * Static helpers for the lock screen. They hit-test a touch against a view's on-screen bounds and
 * check a runtime permission against the application context. They also offer two ways to ask
 * KeyguardManager whether the keyguard is secure: by reflection with a caller-supplied default, or
 * through the public API on SDK 16 and above.
 */
package com.quatatro.lockscreen;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.tormerio.app.framework.AppContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 锁屏工具类。
 */
public class LockerUtils {

    /**
     * 判断点击事件是否在某个View内。
     *
     * @param view  View。
     * @param event 点击事件对象。
     * @return 是否在View内。
     */
    public static boolean isPointInView(View view, MotionEvent event) {
        boolean isIn = false;

        if (view != null) {
            Rect touchRect = new Rect();
            // The drawing rect is in the view's own coordinates, so it is shifted by the view's
            // screen location to compare it with raw touch coordinates. Example: a 50x40 view at
            // screen (100,200) becomes (100,200,150,240), and a raw touch at (120,210) is inside.
            view.getDrawingRect(touchRect);
            int[] viewCoords = new int[2];
            view.getLocationOnScreen(viewCoords);
            RectF viewRect = new RectF(touchRect);
            viewRect.offset(viewCoords[0], viewCoords[1]);
            // Raw X and Y are screen coordinates, matching getLocationOnScreen; a null view gives
            // false.
            isIn = viewRect.contains(event.getRawX(), event.getRawY());
        }

        return isIn;
    }

    public static boolean hasPermission(String permission) {
        boolean hasPermission = false;

        // A null or empty permission returns false without checking. Any RuntimeException thrown
        // by the check also leaves the result false.
        if (!TextUtils.isEmpty(permission)) {
            try {
                int status = ContextCompat.checkSelfPermission(AppContext.getContext(), permission);
                if (status == PackageManager.PERMISSION_GRANTED) {
                    hasPermission = true;
                }
            } catch (RuntimeException ignore) {
            }
        }

        return hasPermission;
    }

    public static boolean isKeyguardSecureLegacy(Context context, boolean defaultValue) {
        KeyguardManager mKeyguardManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
        // defaultValue is returned unchanged when the reflected method is missing, inaccessible or
        // throws.
        boolean secure = defaultValue;

        Method method;
        try {
            method = KeyguardManager.class.getDeclaredMethod("isKeyguardSecure");
            method.setAccessible(true);
            secure = (boolean)method.invoke(mKeyguardManager);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return secure;
    }

    public static boolean isDeviceSecure(Context context) {
        boolean secured = false;

        // Below SDK 16 the result is always false; a null KeyguardManager also gives false.
        if (Build.VERSION.SDK_INT < 16) {
            secured = false;
        } else {
            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            if (null != keyguardManager) {
                secured = keyguardManager.isKeyguardSecure();
            }
        }

        return secured;
    }
}
