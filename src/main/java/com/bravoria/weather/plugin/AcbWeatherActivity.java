/*
 * Shows current weather, up to five forecast days and an express ad, optionally above the lock
 * screen. onCreate prepares the window, binds views through bindViews, then starts loadWeather and
 * loadAd. A successful WeatherQuery result reaches showWeather, which fills the current values and
 * hands the days to ForecastAdapter, drawn in one grid row with DividerDecoration lines.
 * onNewIntent only repeats loadWeather. The close button and back key report how the screen was
 * left and release the ad and query before finishing. onDestroy releases again and reports display
 * time, timed between onResume and onPause.
 */
package com.bravoria.weather.plugin;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AcbWeatherActivity extends Activity {
    /**
     * Null before loadAd runs and after releaseAdAndQuery.
     */
    private net.vallara.ads.expressad.ExpressAdView expressAd;
    private TextView weatherNameView;
    private ImageView windIcon;
    private TextView unitView;
    private TextView temperatureView;
    private TextView temperatureHighView;
    private TextView temperatureLowView;
    private TextView windSpeedView;
    private TextView rainRateView;
    private RecyclerView forecastList;
    private ForecastAdapter forecastAdapter;
    private RelativeLayout adContainer;
    private LinearLayout weatherLayout;
    private LinearLayout noWeatherLayout;
    /**
     * The latest query. Each loadWeather cancels it before replacing it, and it is kept after
     * cancellation.
     */
    private WeatherQuery weatherFetcher;
    private RoundFrameLayout roundContent;
    private ImageView launcherIcon;
    private DividerDecoration dividerDecoration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, so this call comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // The lock-screen setup runs unless the "showOnLocked" extra is explicitly false; a
        // missing extra counts as true.
        if (getIntent().getBooleanExtra("showOnLocked",true)) {
            boolean isKeyguardSecure = false;
            Window window = getWindow();
            // Below API 16 isKeyguardSecure stays false, so the dismiss flag is added there
            // whenever the window exists.
            if (Build.VERSION.SDK_INT >= 16) {
                KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                if (km == null) {
                    isKeyguardSecure = false;
                } else {
                    isKeyguardSecure = km.isKeyguardSecure();
                    com.tormerio.commons.utils.Logger.debug("isKeyguardSecure: " + km.isKeyguardSecure()
                            + " isKeyguardLocked: " + km.isKeyguardLocked());
                }
            }
            if (window != null) {
                window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                // The translucent status and navigation flags are applied only from API 19.
                if (Build.VERSION.SDK_INT >= 19) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                }
                // The window shows over the lock screen, but the keyguard is dismissed only when
                // it is not secure. A PIN, pattern or password lock therefore still needs the user
                // to unlock.
                window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                if (!isKeyguardSecure) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                }
            }
        }

        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.weather);

        // bindViews must run first, because loadWeather's callback and loadAd use the views and
        // adapter it sets.
        bindViews();
        loadWeather();
        loadAd();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The display timer runs only between resume and pause; onDestroy reports the display time
        // before releasing anything.
        WeatherAnalytics.startDisplayTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();

        WeatherAnalytics.stopDisplayTimer();
    }

    @Override
    protected void onDestroy() {
        WeatherAnalytics.reportDisplayTime();
        releaseAdAndQuery();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent for the running activity reloads only the weather; the existing ad stays.
        loadWeather();
    }

    private void loadAd() {
        // Any previous ad is removed from the container and destroyed before a new one is made.
        if (expressAd != null) {
            adContainer.removeAllViews();
            expressAd.destroy();
        }

        String placementName = NotificationScheduler.getInstance().getPlacementName();
        // With an empty placement name, a toast and no ad appear only when com.tormerio.commons.utils.Logger.isDebugging()
        // is true; otherwise an ad is created with the empty name.
        if (com.tormerio.commons.utils.Logger.isDebugging() && TextUtils.isEmpty(placementName)) {
            WeatherLog.log("PlacementName is null!");
            Toast.makeText(this, "PlacementName is null!", Toast.LENGTH_SHORT).show();
        } else {
            WeatherLog.log("Start Load Ad");
            expressAd = new net.vallara.ads.expressad.ExpressAdView(this, placementName);
            // Uses the same auto-switch setting as AdFragment; the UI style is read from the given
            // assets path.
            expressAd.setAutoSwitchAd(3);
            expressAd.setCustomUiAssetsPath("expressads_uistyle/uiStyle1");
            // Added without layout params, so RelativeLayout's default params apply.
            adContainer.addView(expressAd);
        }
    }

    /**
     * Shared by the close button and the back key. After releasing, it requests the
     * fade_in/fade_out transition.
     */
    private void releaseAds() {
        releaseAdAndQuery();

        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Destroys the ad and cancels any pending weather query; onDestroy repeats it for an activity
     * that ends without the close button or the back key.
     */
    private void releaseAdAndQuery() {
        if (expressAd != null) {
            expressAd.destroy();
            // Nulling the field makes the repeat call in onDestroy skip a second destroy.
            // weatherFetcher is not nulled, so cancelQuery can run twice.
            expressAd = null;
        }

        if (weatherFetcher != null) {
            weatherFetcher.cancelQuery();
        }
    }

    /**
     * Finds all views and attaches click listeners that only report a fixed element name to
     * analytics; none of them changes the display.
     */
    private void bindViews() {
        weatherNameView = (TextView)findViewById(R.id.tv_weather_name);
        weatherNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WeatherAnalytics.reportElementClick("WeatherName");
            }
        });
        unitView = (TextView)findViewById(R.id.tv_F_C);
        unitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WeatherAnalytics.reportElementClick("FC");
            }
        });
        temperatureView = (TextView)findViewById(R.id.tv_temperature);
        temperatureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WeatherAnalytics.reportElementClick("Temperature");
            }
        });
        temperatureHighView = (TextView)findViewById(R.id.tv_temperature_high);
        temperatureHighView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WeatherAnalytics.reportElementClick("TemperatureHigh");
            }
        });
        temperatureLowView = (TextView)findViewById(R.id.tv_temperature_low);
        temperatureLowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WeatherAnalytics.reportElementClick("TemperatureLow");
            }
        });
        windSpeedView = (TextView)findViewById(R.id.tv_wind_speed);
        windSpeedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WeatherAnalytics.reportElementClick("WindSpeed");
            }
        });
        rainRateView = (TextView)findViewById(R.id.tv_rain_rate);
        rainRateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WeatherAnalytics.reportElementClick("RainRate");
            }
        });
        windIcon = (ImageView) findViewById(R.id.iv_wind_speed_icon);
        adContainer = (RelativeLayout)findViewById(R.id.rl_ad_container);
        noWeatherLayout = (LinearLayout)findViewById(R.id.ll_no_weather);
        weatherLayout = (LinearLayout)findViewById(R.id.ll_weather);
        // INVISIBLE rather than GONE keeps the weather block's space reserved until the first
        // successful result shows it.
        weatherLayout.setVisibility(View.INVISIBLE);
        roundContent = (RoundFrameLayout)findViewById(R.id.rfl_content);

        launcherIcon = (ImageView)findViewById(R.id.iv_launcher);
        // The value from getStyle() is used directly as a drawable resource id.
        launcherIcon.setImageResource(NotificationScheduler.getInstance().getStyle());

        // Closing reports "closebutton", releases the ad and query, then finishes; the back key
        // does the same with "backkey".
        View.OnClickListener closeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WeatherAnalytics.reportCancelPosition("closebutton");
                releaseAds();
                AcbWeatherActivity.this.finish();
            }
        };
        ((ImageView) findViewById(R.id.iv_close)).setOnClickListener(closeListener);

        forecastList = (RecyclerView)findViewById(R.id.rv_forecast);
        // The adapter is created here but attached to the list only in showWeather, after data
        // arrives.
        forecastAdapter = new ForecastAdapter(this);
    }

    private void loadWeather() {
        // Only the newest WeatherQuery is held, so it is the one cancelled on release; a location
        // request precedes every query.
        if (weatherFetcher != null) {
            weatherFetcher.cancelQuery();
        }

        WeatherLocation.getInstance().requestLocation(this);
        weatherFetcher = new WeatherQuery(this, new WeatherQuery.QueryCallback() {
            @Override
            public void onResult(boolean succeed, com.tormerio.weather.WeatherResponse response) {
                // On failure nothing changes. The no-weather layout stays, and the weather block
                // stays hidden or, after a reload, keeps the last data shown.
                if (succeed) {
                    noWeatherLayout.setVisibility(View.GONE);
                    weatherLayout.setVisibility(View.VISIBLE);

                    showWeather(response);
                }
            }
        });
        weatherFetcher.queryWeather();
    }

    @Override
    public void onBackPressed() {
        WeatherAnalytics.reportCancelPosition("backkey");

        releaseAds();

        // Release comes before super.onBackPressed, which finishes the activity.
        super.onBackPressed();
    }

    private void showWeather(final com.tormerio.weather.WeatherResponse weather) {
        // The round card is bound first, then the current values, then the adapter data. The
        // list's layout manager and adapter are set last, once the adapter holds the new days.
        WeatherNotificationHelper.bindWeatherView(roundContent, weather);

        showCurrentWeather(weather);
        showForecast(weather);

        // The span count is the number of days capped at 5, so the vertical grid puts every shown
        // day in one row. For example, 7 days gives 5 spans and 5 items, and the adapter also caps
        // at 5.
        GridLayoutManager manager = new GridLayoutManager(this, weather.getDailyForecasts().size() < 5 ? weather.getDailyForecasts().size():5, GridLayoutManager.VERTICAL,false);
        forecastList.setLayoutManager(manager);
        // Created on the first result only, so reloads from onNewIntent reuse it and dividers are
        // not added twice.
        if (dividerDecoration == null) {
            dividerDecoration = new DividerDecoration(this);
            forecastList.addItemDecoration(dividerDecoration);
        }
        forecastList.setAdapter(forecastAdapter);
    }

    private void showCurrentWeather(final com.tormerio.weather.WeatherResponse weather) {
        if (weather != null) {
            weatherNameView.setText(WeatherNotificationHelper.getWeatherName(weather.getCurrentCondition().getCondition()));

            // Outside China the screen uses the "F" label, the Fahrenheit values and mph; in China
            // "C", the Celsius values and kph.
            if(!WeatherLocation.isInChina()){
                unitView.setText("F");

                temperatureView.setText(weather.getCurrentCondition().getTempF() + "°");

                // High and low are widened to include the current value, e.g. current 75 with
                // forecast 72/60 shows high 75, low 60. Requires at least one entry in
                // weather.getDailyForecasts().
                if (weather.getCurrentCondition().getTempF() > weather.getDailyForecasts().get(0).getHighTempF())
                    temperatureHighView.setText(weather.getCurrentCondition().getTempF() + "°");
                else temperatureHighView.setText(weather.getDailyForecasts().get(0).getHighTempF() + "°");

                if (weather.getCurrentCondition().getTempF() < weather.getDailyForecasts().get(0).getLowTempF())
                    temperatureLowView.setText(weather.getCurrentCondition().getTempF() + "°");
                else temperatureLowView.setText(weather.getDailyForecasts().get(0).getLowTempF() + "°");

                // The text is the double as Java prints it, e.g. 5.5 gives "5.5mph". The row and
                // icon show only when the speed is above zero and its text is not "-999.0".
                String speed = ""+weather.getCurrentCondition().getWindMph();

                if(weather.getCurrentCondition().getWindMph()>0.00 && !"-999.0".equals(speed)){
                    windSpeedView.setVisibility(View.VISIBLE);
                    windIcon.setVisibility(View.VISIBLE);
                    windSpeedView.setText(speed +"mph");
                }

                else {
                    windSpeedView.setVisibility(View.GONE);
                    windIcon.setVisibility(View.GONE);
                }

            }else {
                unitView.setText("C");

                temperatureView.setText(weather.getCurrentCondition().getTempC() + "°");

                if (weather.getCurrentCondition().getTempC() > weather.getDailyForecasts().get(0).getHighTempC())
                    temperatureHighView.setText(weather.getCurrentCondition().getTempC() + "°");
                else temperatureHighView.setText(weather.getDailyForecasts().get(0).getHighTempC() + "°");

                if (weather.getCurrentCondition().getTempC() < weather.getDailyForecasts().get(0).getLowTempC())
                    temperatureLowView.setText(weather.getCurrentCondition().getTempC() + "°");
                else temperatureLowView.setText(weather.getDailyForecasts().get(0).getLowTempC() + "°");

                // In China the speed is still read in mph and then converted.
                String speed = ""+weather.getCurrentCondition().getWindMph();

                if(weather.getCurrentCondition().getWindMph()>0 && !"-999.0".equals(speed)){
                    windSpeedView.setVisibility(View.VISIBLE);
                    windIcon.setVisibility(View.VISIBLE);
                    // Converts mph to kph with one decimal: multiply by 16.09344 (1.609344 × 10),
                    // round, then divide by 10. For example, 10 mph gives 160.9344, rounds to 161,
                    // and shows as 16.1kph.
                    windSpeedView.setText(Math.round(weather.getCurrentCondition().getWindMph() * 16.09344) / 10.0 + "kph");
                }

                else {
                    windSpeedView.setVisibility(View.GONE);
                    windIcon.setVisibility(View.GONE);
                }
            }

            // The rain chance always comes from the first forecast day.
            rainRateView.setText(weather.getDailyForecasts().get(0).getPrecipChance()+"%");
        }
    }

    private void showForecast(final com.tormerio.weather.WeatherResponse weather) {
        if (weather != null) {
            // currentWeather is set before setForecasts, whose notifyDataSetChanged makes the
            // rebind read the new current conditions for the Today cell.
            forecastAdapter.currentWeather = weather.getCurrentCondition();
            forecastAdapter.setForecasts(weather.getDailyForecasts());
            forecastList.requestLayout();
        }
    }

    /**
     * Draws a short white vertical line to the right of each forecast item.
     */
    private static class DividerDecoration extends RecyclerView.ItemDecoration {
        /**
         * Solid white fill, stretched to whatever bounds onDraw sets.
         */
        private Drawable divider;
        private Context context;

        DividerDecoration(Context context) {
            this.context = context;
            divider = new ColorDrawable(Color.WHITE);
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            // Top and bottom are each offset by half the child's height from the padded edges,
            // leaving a line dividerHeight (10dp) tall when the padded list is one child high. For
            // example, with density 2, padded height 100 and child height 100: top is 0+50-10 =
            // 40, and bottom is 100-50+10 = 60.
            int paddingTop = parent.getPaddingTop();
            int paddingBottom = parent.getHeight() - parent.getPaddingBottom();
            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();
                int left = child.getRight() + params.rightMargin;
                // The line is one dp wide, rounded up to whole pixels (density 2.625 gives 3 px),
                // and starts just past the child's right margin.
                int right = (int)(left + Math.ceil(getDensity()));
                int dividerHeight = (int)(context.getResources().getDisplayMetrics().density*10);
                divider.setBounds(left, paddingTop +child.getHeight()/2 - dividerHeight/2, right, paddingBottom -child.getHeight()/2 + dividerHeight/2);
                divider.draw(c);
            }
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Reserves the drawable's intrinsic width to the right of each item, while the drawn
            // width comes from density in onDraw.
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }

        private float getDensity() {
            return context.getResources().getDisplayMetrics().density;
        }
    }

    /**
     * Binds at most five forecast days. The activity writes currentWeather directly and then calls
     * setForecasts.
     */
    private static class ForecastAdapter extends RecyclerView.Adapter<ForecastViewHolder> {
        private Context context;
        /**
         * Starts empty, so getItemCount returns 0 until setForecasts is called.
         */
        private List<com.tormerio.weather.ForecastDay> forecasts = new ArrayList<>(5);
        private com.tormerio.weather.CurrentWeather currentWeather;

        ForecastAdapter(final Context context) {
            this.context = context;
        }

        @Override
        public ForecastViewHolder onCreateViewHolder(final ViewGroup parent,final int viewType) {
            return new ForecastViewHolder(LayoutInflater.from(context).inflate(R.layout.item_forecast, null));
        }

        @Override
        public void onBindViewHolder(final ForecastViewHolder holder, final int position) {
            if(forecasts.size() == 0){
                if(position == 0)
                    holder.dayView.setText("Today");
                else
                    holder.dayView.setText(dayName(Calendar.getInstance().get(Calendar.DAY_OF_WEEK)+position));

            }else {
                // Row 0 reads "Today". Other rows take the first three characters of the weekday
                // text, so that text must have at least three.
                if (position == 0)
                    holder.dayView.setText("Today");
                else holder.dayView.setText(forecasts.get(position).getWeekday().substring(0,3));

                // The Today cell widens the forecast range with the current temperature, like the
                // main view. With a forecast of 75/60, current 80 gives "80°/60°" and current 55
                // gives "75°/55°".
                if (position == 0 && currentWeather != null) {
                    if (!WeatherLocation.isInChina()) {
                        String text ;
                        if(currentWeather.getTempF() > forecasts.get(position).getHighTempF())
                            text = currentWeather.getTempF() + "°"+"/"+ forecasts.get(position).getLowTempF() + "°";
                        else if(currentWeather.getTempF() < forecasts.get(position).getLowTempF())
                            text = forecasts.get(position).getHighTempF() + "°"+"/"+ currentWeather.getTempF() + "°";
                        else text = forecasts.get(position).getHighTempF() + "°"+"/"+ forecasts.get(position).getLowTempF() + "°";
                        holder.temperatureView.setText(text);
                    } else {
                        String text ;
                        if(currentWeather.getTempC() > forecasts.get(position).getHighTempC())
                            text = currentWeather.getTempC() + "°"+"/"+ forecasts.get(position).getLowTempC()+ "°";
                        else if(currentWeather.getTempC() < forecasts.get(position).getLowTempC())
                            text = forecasts.get(position).getHighTempC() + "°"+"/"+ currentWeather.getTempC() + "°";
                        else text = forecasts.get(position).getHighTempC() + "°"+"/"+ forecasts.get(position).getLowTempC() + "°";

                        holder.temperatureView.setText(text);
                    }

                } else {
                    if(!WeatherLocation.isInChina())
                        holder.temperatureView.setText(forecasts.get(position).getHighTempF() + "°" +"/"+ forecasts.get(position).getLowTempF() + "°");
                    else holder.temperatureView.setText(forecasts.get(position).getHighTempC() + "°" +"/"+ forecasts.get(position).getLowTempC() + "°");
                }
                // The icon comes from each forecast day's condition.
                holder.iconView.setImageResource(WeatherNotificationHelper.getNotificationIcon(forecasts.get(position).getCondition()));
            }
        }

        @Override
        public int getItemCount() {
            // Capped at 5 to match setForecasts and the activity's span count.
            return forecasts.size() < 5 ? forecasts.size() : 5;
        }

        void setForecasts(final List<com.tormerio.weather.ForecastDay> forecasts) {
            // subList keeps a view of the caller's list, not a copy, so that list must not be
            // structurally changed afterwards. A list of 7 keeps entries 0 to 4.
            this.forecasts = forecasts.subList(0, forecasts.size() < 5 ? forecasts.size(): 5);
            notifyDataSetChanged();
        }

        private String dayName(int i){
            // Wraps a Calendar DAY_OF_WEEK value plus an offset into 1–7, where 1 is Sunday. For
            // example, Friday (6) + 2 = 8, and 8 % 7 = 1 gives "Sun"; any multiple of 7 maps to 7,
            // "Sat".
            int day = i %7 == 0 ? 7 : i%7;
            return 2 == day ? "Mon" : 3 == day ? "Tue" : 4 == day ? "Wed": 5 == day ? "Thu" : 6 == day ? "Fri":
                    7 == day ? "Sat" : 1 == day ? "Sun" : "";

        }

    }

    private static class ForecastViewHolder extends RecyclerView.ViewHolder {
        TextView dayView;
        ImageView iconView;
        TextView temperatureView;

        ForecastViewHolder(final View itemView) {
            super(itemView);

            dayView = (TextView)itemView.findViewById(R.id.tv_my_day);
            iconView = (ImageView)itemView.findViewById(R.id.iv_my_weather);
            temperatureView = (TextView)itemView.findViewById(R.id.tv_my_temperature);

            // Each part reports the row's adapter position with its own tag; these clicks change
            // nothing on screen.
            dayView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WeatherAnalytics.reportForecastClick(getAdapterPosition(),"weekday");
                }
            });

            iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WeatherAnalytics.reportForecastClick(getAdapterPosition(),"weathericon");
                }
            });

            temperatureView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WeatherAnalytics.reportForecastClick(getAdapterPosition(),"temperature");
                }
            });
        }
    }
}
