/*
 * A top-of-screen banner that guides the user through making this app the default camera in the
 * system chooser, showing only the steps that suit the device. resolveWizardType picks one of four
 * layouts from the SDK level, DeviceQuirks flags and the resolver's last chosen package, and setup
 * hides or renumbers rows of the inflated layout to match. The type chosen at construction is kept
 * in a static field so that CameraChooseActivity can later compare it with a fresh resolution.
 * animateIn slides the banner down once it is laid out, and animateOut slides it back up, has
 * SetDefaultTipManager remove it and finishes the hosting Activity.
 */
package com.lantavel.colorcam.defaultcamera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormerio.app.framework.AppContext;
import com.tormerio.feature.common.DeviceQuirks;
import com.lantavel.colorcam.R;

import java.lang.reflect.Method;

public class ResolverWizardView extends LinearLayout {

    /**
     * How setup uses each value. TAP_ALWAYS keeps only the tap-always row. SELECT_LAUNCHER keeps
     * only the select row, without its number. TWO_STEPS keeps the select and tap-always rows.
     * TWO_STEPS_REVERSE keeps the choose-default and select rows, with select numbered 2.
     */
    public enum ResolverType {
        SELECT_LAUNCHER,
        TAP_ALWAYS,
        TWO_STEPS,
        TWO_STEPS_REVERSE
    }

    /**
     * Static, so it outlives the view. It stays null until the first wizard is built and is
     * overwritten by each new one.
     */
    private static ResolverType lastResolvedType;

    LinearLayout wizardView;

    public ResolverWizardView(Context context) {
        super(context);
        setup(context);
    }

    private void setup(Context context) {
        ViewGroup container = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.resolver_wizard, this);
        // inflate returns the root it was given, so wizardView is this view itself, and the
        // animations move the whole banner.
        wizardView = (LinearLayout) container;
        // resolveType also stores the result in lastResolvedType.
        ResolverType type = resolveType(context);
        switch (type) {
            // The tap-always row is the only step, so its step number is hidden.
            case TAP_ALWAYS: {
                LinearLayout chooseDefault = (LinearLayout) container.findViewById(R.id.wizard_choose_default);
                chooseDefault.setVisibility(GONE);

                LinearLayout selectLauncher = (LinearLayout) container.findViewById(R.id.wizard_select_launcher);
                selectLauncher.setVisibility(GONE);

                container.findViewById(R.id.wizard_text_number_tap_always).setVisibility(GONE);

                break;
            }
            case SELECT_LAUNCHER: {
                LinearLayout chooseDefault = (LinearLayout) container.findViewById(R.id.wizard_choose_default);
                chooseDefault.setVisibility(GONE);

                TextView selectLauncherNumber = (TextView) container.findViewById(R.id.wizard_text_number_select_launcher);
                selectLauncherNumber.setVisibility(GONE);

                LinearLayout tapAlways = (LinearLayout) container.findViewById(R.id.wizard_tap_always);
                tapAlways.setVisibility(GONE);

                break;
            }
            // Both rows stay. The tap-always row gets a top margin to separate it from the select
            // row, and requestLayout applies the changed margin.
            case TWO_STEPS: {
                LinearLayout chooseDefault = (LinearLayout) container.findViewById(R.id.wizard_choose_default);
                chooseDefault.setVisibility(GONE);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) container.findViewById(R.id.wizard_tap_always).getLayoutParams();
                lp.topMargin = getResources().getDimensionPixelOffset(R.dimen.resolver_wizard_text_line_spacing);
                container.requestLayout();

                break;
            }
            // The select row gets the spacing margin and the label "2", so it reads as the second
            // step after the choose-default row. No break is needed because this is the last case.
            case TWO_STEPS_REVERSE: {
                LinearLayout selectLauncher = (LinearLayout) container.findViewById(R.id.wizard_select_launcher);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) selectLauncher.getLayoutParams();
                lp.topMargin = getResources().getDimensionPixelOffset(R.dimen.resolver_wizard_text_line_spacing);
                container.requestLayout();
                ((TextView) selectLauncher.findViewById(R.id.wizard_text_number_select_launcher)).setText("2");

                LinearLayout tapAlways = (LinearLayout) container.findViewById(R.id.wizard_tap_always);
                tapAlways.setVisibility(GONE);
            }
        }
    }

    private static ResolverType resolveType(Context context) {
        lastResolvedType = resolveWizardType(context);
        return lastResolvedType;
    }

    /**
     * Later rules override earlier ones. The type starts at TWO_STEPS, becomes SELECT_LAUNCHER
     * under the API 22 to 24 quirk, and becomes TWO_STEPS_REVERSE under any reverse-steps quirk.
     * When a last-chosen rule matches, the resolver's stored choice alone decides. Example: on API
     * 23 with lastChosenOnApi22To23 set, another camera app last chosen gives SELECT_LAUNCHER, and
     * no stored choice gives TWO_STEPS.
     */
    public static ResolverType resolveWizardType(Context context) {
        ResolverType type;

        type = ResolverType.TWO_STEPS;

        int sdkVersion = Build.VERSION.SDK_INT;
        if (DeviceQuirks.selectLauncherOnApi22To24 && 22 <= sdkVersion && sdkVersion <= 24) {
            type = ResolverType.SELECT_LAUNCHER;
        }

        if ((DeviceQuirks.reverseStepsOnApi19 && sdkVersion == 19)
                || (DeviceQuirks.reverseStepsOnApi22 && sdkVersion == 22)
                || (DeviceQuirks.reverseStepsOnLollipopMr1 && sdkVersion == 22)
                || (DeviceQuirks.reverseStepsOnApi21 && sdkVersion == 21)) {
            type = ResolverType.TWO_STEPS_REVERSE;
        }

        // on these devices the wizard type follows the last chosen camera app
        if ((DeviceQuirks.lastChosenOnApi21Plus && sdkVersion >= 21)
                || (DeviceQuirks.selectLauncherOnApi22To24 && 19 <= sdkVersion && sdkVersion <= 21)
                || (DeviceQuirks.lastChosenOnApi22To23 && 22 <= sdkVersion && sdkVersion <= 23)
                || (DeviceQuirks.reverseStepsOnApi19 && sdkVersion >= 19)) {
            // A failed lookup returns the empty string, which counts as no stored choice and leads
            // to TWO_STEPS.
            String lastResolvedPkgName = getLastChosenPackageInResolve();
            if (TextUtils.equals(lastResolvedPkgName, context.getPackageName())) {
                type = ResolverType.TAP_ALWAYS;
            } else if (!TextUtils.isEmpty(lastResolvedPkgName)) {
                type = ResolverType.SELECT_LAUNCHER;
            } else {
                type = ResolverType.TWO_STEPS;
            }
        }

        return type;
    }

    public static ResolverType getLastResolvedType() {
        return lastResolvedType;
    }

    /**
     * Reads the resolver's stored last choice for the secure still-image intent by calling the
     * hidden IPackageManager.getLastChosenActivity through AppGlobals. Any failure, including a
     * null ResolveInfo, leaves the empty string, so callers must test for empty rather than null.
     */
    public static String getLastChosenPackageInResolve() {
        String pkgName = "";
        Context context = AppContext.getContext();
        ContentResolver resolver = context.getContentResolver();

        Intent testIntent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE);
        testIntent.setComponent(null);
        // As an int, 0xffffffff is -1, so 0xffffffff - FLAG equals the bitwise complement of the
        // flag. Subtraction binds tighter than &, so this line clears
        // FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS and keeps every other flag.
        testIntent.setFlags(testIntent.getFlags() & 0xffffffff - Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        try {
            String type = testIntent.resolveTypeIfNeeded(resolver);
            Class clazz = Class.forName("android.app.AppGlobals");
            Method getPackageManagerMethod = clazz.getMethod("getPackageManager");
            Object packageManagerService = getPackageManagerMethod.invoke(clazz);
            Class packageMangerServiceStubClazz = Class.forName("android.content.pm.IPackageManager");
            Method getLastChosenActivityMethod = packageMangerServiceStubClazz.getMethod("getLastChosenActivity", Intent.class, String.class, int.class);
            ResolveInfo resolveInfo = (ResolveInfo) getLastChosenActivityMethod.invoke(packageManagerService, testIntent, type,
                    PackageManager.MATCH_DEFAULT_ONLY);
            pkgName = resolveInfo.activityInfo.packageName;
        } catch (Exception e) {
        }

        return pkgName;
    }

    public void animateIn(final FloatWindowHelper floatWindowHelper) {
        // Waiting for the first global layout gives getHeight a real value, so the banner starts
        // one full height above its resting place. The listener removes itself so that the
        // entrance plays once.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                wizardView.setTranslationY(-getHeight());
                wizardView.setAlpha(0);
                wizardView.animate().translationY(0).alpha(1f).setDuration(250).setInterpolator(new AccelerateDecelerateInterpolator()).start();
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    public void animateOut() {
        // When the slide ends, the banner is removed and the Activity returned by getContext is
        // finished, so this view must have been built with an Activity context.
        wizardView.animate().translationY(-getHeight()).alpha(1f).setDuration(200).setInterpolator(new AccelerateDecelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                SetDefaultTipManager.getInstance().removeTip();
                ((Activity) getContext()).finish();
            }
        }).start();

    }
}
