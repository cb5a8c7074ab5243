package com.lantavel.colorcam;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.BillingStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program as a launcher would (not run by `mvn test`; see README), with the local server stand-ins:
 * mvn -B test -Dtest=StartRunner [-Dstart.activity=CLASS] [-Dstart.extras=key=value,...] [-Dstart.seconds=N]
 * The launcher activity (or the one named) starts through the manifest's Application; the main looper runs so
 * that timed hand-offs happen, and every activity that gets shown is followed, printed and drawn to
 * target/screens/NN-ClassName.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartRunner.Host.class)
public class StartRunner {

    /**
     * The manifest's Application, with the host's part done first: as Play would, the billing bind intent
     * resolves to the billing stand-in (which answers unpaid) before the app's onCreate binds it.
     */
    public static class Host extends com.lantavel.colorcam.application.Application {
        @Override
        public void onCreate() {
            BillingStandIn.install();
            super.onCreate();
        }
    }

    @Test
    public void start() throws Exception {
        // the local stand-ins of the content, horoscope and weather servers, on the ports the config names
        com.lantavel.colorcam.utils.ContentServer.start(8080);
        net.vallara.service.HoroscopeServer.start(8081);
        com.tormerio.weather.WeatherServer.start(8082);
        Context context = RuntimeEnvironment.getApplication();
        String name = System.getProperty("start.activity", "");
        Intent intent = name.isEmpty()
                ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : new Intent().setClassName(context, name);
        if (intent == null) {
            throw new IllegalStateException("the manifest has no launcher activity; name one with -Dstart.activity");
        }
        for (String extra : System.getProperty("start.extras", "").split(",")) {
            int eq = extra.indexOf('=');
            if (eq > 0) {
                putExtra(intent, extra.substring(0, eq), extra.substring(eq + 1));
            }
        }
        long seconds = Long.parseLong(System.getProperty("start.seconds", "6"));
        File screens = new File("target/screens");
        screens.mkdirs();

        for (int shown = 1; intent != null && shown <= 8; shown++) {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            ShadowLooper.idleMainLooper(seconds, java.util.concurrent.TimeUnit.SECONDS);
            ShadowLooper.idleMainLooper();
            report(activity, new File(screens, String.format("%02d-%s.png", shown, cls.getSimpleName())));
            intent = shadowOf(activity).getNextStartedActivity();
            while (intent != null && intent.getComponent() == null) {
                System.out.println("  started outside the app: " + intent);
                intent = shadowOf(activity).getNextStartedActivity();
            }
        }
    }

    private static void putExtra(Intent intent, String key, String value) {
        if (value.equals("true") || value.equals("false")) {
            intent.putExtra(key, Boolean.parseBoolean(value));
        } else if (value.matches("-?\\d+")) {
            intent.putExtra(key, Integer.parseInt(value));
        } else {
            intent.putExtra(key, value);
        }
    }

    private static void report(Activity activity, File png) throws Exception {
        System.out.println("== " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   screen: " + png);
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
