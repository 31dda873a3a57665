/*
 * Holds one day of a weather forecast: the date, a formatted temperature and an icon name. It
 * turns these into display values: a capitalised short weekday name, a drawable id looked up by
 * name, and a signed temperature with a degree sign. It can also be sent through a Parcel, with
 * the date passed as a Serializable.
 */
package ru.ralvodex.myugra.entities;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.ralvodex.myugra.utils.AppUtils;
import ru.ralvodex.myugra.utils.StringUtils;

public class WeatherDayInfo implements Parcelable {
	
	/**
	 * Pattern for the short weekday name in the default locale.
	 */
	private static final String sDateViewFormat = "EE";
	private static final String sTemperatureTextFormat = "%s°";
	private static final String sIconResourceFormat = "drawable/weather_icon_%s";
	private static final String sTodayIconResourceFormat = "drawable/weather_icon_today_%s";
	
	public Date date;
	public String temperature;
	public String iconName;
	
	public String getDayName() {
		SimpleDateFormat dateFormat = new SimpleDateFormat(sDateViewFormat, Locale.getDefault());
    	// A null date yields an empty string before capitalisation.
    	return StringUtils.capitalizeFirst((date != null)? dateFormat.format(date) : "");
	}
	
	public int getIconResource(final Context context, final boolean isToday) {
		
		String iconResourceFormat = isToday? sTodayIconResourceFormat : sIconResourceFormat;
		// iconName "rain" with isToday true gives "drawable/weather_icon_today_rain"; the type is
		// in the name, so getIdentifier gets a null type and returns 0 when no such drawable
		// exists.
		String iconResourceName = String.format(iconResourceFormat, this.iconName);
		int iconResource = context.getResources().getIdentifier(iconResourceName, null, context.getPackageName());
		
		return iconResource;
	}
	
    public void setTemperature(Double temperatureDouble) {
    	
		// Keeps at most one decimal digit and adds "+" to non-negative values: 12.34 becomes
		// "+12.3°" and -3.0 becomes "-3°"; the decimal separator follows the default locale.
		final DecimalFormat temperatureFormat = new DecimalFormat("##.#");
		temperatureFormat.setPositivePrefix("+");
		String temperatureFormatted = temperatureFormat.format(temperatureDouble);
		String result = String.format(Locale.getDefault(), sTemperatureTextFormat, temperatureFormatted);
		
		this.temperature = result;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((date == null) ? 0 : date.hashCode());
		result = prime * result + ((temperature == null) ? 0 : temperature.hashCode());
		result = prime * result + ((iconName == null) ? 0 : iconName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		
		if (this == obj) {
			return true;
		}
		
		if (obj == null || !(obj instanceof WeatherDayInfo)) {
			return false;
		}
		
		WeatherDayInfo other = (WeatherDayInfo) obj;
		
		return AppUtils.fieldEqualsCompat(date, other.date) && 
				AppUtils.fieldEqualsCompat(temperature, other.temperature) &&
				AppUtils.fieldEqualsCompat(iconName, other.iconName);
	}
	
	@Override
	public String toString() {
		return getClass().getSimpleName() +
			" [date=" + date +
			", temperature=" + temperature +
			", iconName=" + iconName +
			"]";
	}

	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in createFromParcel.
		dest.writeSerializable(date);
		dest.writeString(temperature);
		dest.writeString(iconName);
	}

	private static class WeatherDayInfoParcelableCreator implements Parcelable.Creator<WeatherDayInfo> {
		
		@Override
		public WeatherDayInfo createFromParcel(Parcel parcel) {
			WeatherDayInfo result = new WeatherDayInfo();
			
			result.date = (Date)parcel.readSerializable();
			result.temperature = parcel.readString();
			result.iconName = parcel.readString();
			
			return result;
		}


		@Override
		public WeatherDayInfo[] newArray(int size) {
			return new WeatherDayInfo[size];
		}
	}
	
	public static final Parcelable.Creator<WeatherDayInfo> CREATOR = new WeatherDayInfoParcelableCreator();
}
