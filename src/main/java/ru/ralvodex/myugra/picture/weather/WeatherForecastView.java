/*
 * Weather widget with a today slot (icon and temperature) and five next-day cells found by id in
 * the inflated layout. setWeatherForecastInfo reads a list in which entry 0 is today and entry i
 * fills cell i - 1. It also shows the separator on each call.
 */
package ru.ralvodex.myugra.picture.weather;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.entities.WeatherDayInfo;

public class WeatherForecastView extends FrameLayout {

    public static final int NEXT_DAYS_COUNT = 6;
    /**
     * Ids of the next-day cells in display order; mDayViews keeps the same order, so list entry i
     * maps to element i - 1.
     */
    private static final int[] sNextDayViewResources = {
            R.id.weather_day1_info,
            R.id.weather_day2_info,
            R.id.weather_day3_info,
            R.id.weather_day4_info,
            R.id.weather_day5_info};

    private final ImageView mTodayIconView;
    private final TextView mTodayTemperature;
    private final View mSeparatorView;
    private final List<WeatherForecastDayView> mDayViews;

    public WeatherForecastView(Context context) {
        this(context, null);
    }

    public WeatherForecastView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WeatherForecastView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.weather_widget_layout, this);
        mTodayIconView = (ImageView) findViewById(R.id.weather_today_icon);
        mTodayTemperature = (TextView) findViewById(R.id.weather_today_temp);
        mSeparatorView = findViewById(R.id.weather_widget_separator);

        mDayViews = new ArrayList<WeatherForecastDayView>();
        // Sized from the id array, so the number of cells follows the array length.
        int daysCount = sNextDayViewResources.length;
        for (int i = 0; i < daysCount; i++) {
            WeatherForecastDayView nextDay = (WeatherForecastDayView)
                    findViewById(sNextDayViewResources[i]);
            mDayViews.add(nextDay);
        }
    }

    public void setWeatherForecastInfo(List<WeatherDayInfo> daysInfo) {
        int daysCount = daysInfo.size();
        // Shown on every call, including one with a single-entry list.
        mSeparatorView.setVisibility(VISIBLE);
        for (int i = 0; i < daysCount; i++) {
            WeatherDayInfo dayInfo = daysInfo.get(i);
            // the first item is today, the rest go to the next days views
            if (i == 0) {
                mTodayTemperature.setText(dayInfo.temperature);
                mTodayIconView.setImageResource(dayInfo.getIconResource(getContext(), true));
            } else {
                // For a list of 4 entries, cells 0 to 2 are filled and cells 3 and 4 keep their
                // earlier content. The list may hold at most six entries, one for today and five
                // for the cells.
                WeatherForecastDayView dayView = mDayViews.get(i - 1);
                dayView.setViewInfo(dayInfo);
            }
        }
    }
}
