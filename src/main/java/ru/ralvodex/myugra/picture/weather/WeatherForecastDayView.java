/*
 * One forecast cell for a single future day: it inflates its own layout and shows the day name,
 * the temperature text and a weather icon. setViewInfo fills all three from one WeatherDayInfo.
 */
package ru.ralvodex.myugra.picture.weather;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.entities.WeatherDayInfo;

public class WeatherForecastDayView extends FrameLayout {

    private final TextView mDayName;
    private final TextView mTemperatureText;
    private final ImageView mCloudsImage;

    public WeatherForecastDayView(Context context) {
        this(context, null);
    }

    public WeatherForecastDayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WeatherForecastDayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.weather_day_item, this);
        mDayName = (TextView) findViewById(R.id.weather_day_name);
        mTemperatureText = (TextView) findViewById(R.id.weather_day_temperature);
        mCloudsImage = (ImageView) findViewById(R.id.weather_day_image);
    }

    public void setViewInfo(WeatherDayInfo info) {
        mDayName.setText(info.getDayName());
        mTemperatureText.setText(info.temperature);
        // Passes false for the icon variant; the today slot in WeatherForecastView asks for the
        // other variant with true.
        mCloudsImage.setImageResource(info.getIconResource(getContext(), false));
    }
}
