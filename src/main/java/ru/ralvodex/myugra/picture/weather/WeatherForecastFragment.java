/*
 * Fetches the weather forecast with a loader and shows it in a WeatherForecastView that the
 * fragment creates as its whole view. onAttach gets the catalog manager from the application and
 * starts a load right away, so the result can arrive before onCreateView. In that case the result
 * is dropped. Each load is restarted from scratch by updateWeather, and its loader is destroyed
 * once the result is delivered.
 */
package ru.ralvodex.myugra.picture.weather;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import ru.ralvodex.myugra.IManagerFactory;
import ru.ralvodex.myugra.catalog.ICatalogManager;
import ru.ralvodex.myugra.entities.OperationResult;
import ru.ralvodex.myugra.entities.WeatherDayInfo;

public class WeatherForecastFragment extends Fragment {
    public static final String TAG = WeatherForecastFragment.class.getSimpleName();
    private static final int WEATHER_FORECAST_LOADER_ID = 3;
    private WeatherForecastView mWeatherView;

    private ICatalogManager mCatalogManager;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The application object must implement IManagerFactory, otherwise this cast throws
        // ClassCastException.
        IManagerFactory managerFactory = (IManagerFactory) activity.getApplication();
        mCatalogManager = managerFactory.getCatalogManager();
        updateWeather();
    }

    public void updateWeather() {
        LoaderManager loaderManager = getLoaderManager();
        // initLoader with an id that is still registered reuses that loader and its last data, so
        // the old one is destroyed first to force a new network load.
        if (loaderManager.getLoader(WEATHER_FORECAST_LOADER_ID) != null) {
            loaderManager.destroyLoader(WEATHER_FORECAST_LOADER_ID);
        }
        loaderManager.initLoader(WEATHER_FORECAST_LOADER_ID, null,
                new WeatherForecastNetworkLoaderCallbacks());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mWeatherView  = new WeatherForecastView(getActivity());
        return mWeatherView;
    }

    private void onWeatherForecastLoadFinish(List<WeatherDayInfo> forecast) {
        // the view may not be created yet, so check for null
        if (mWeatherView != null && !forecast.isEmpty()) {
            mWeatherView.setWeatherForecastInfo(forecast);
        }
    }

    private class WeatherForecastNetworkLoaderCallbacks implements
            LoaderManager.LoaderCallbacks<OperationResult<List<WeatherDayInfo>>> {

        @Override
        public Loader<OperationResult<List<WeatherDayInfo>>> onCreateLoader(int i, Bundle bundle) {
            Loader<OperationResult<List<WeatherDayInfo>>> loader = null;
            // Only this fragment's loader id creates a loader; any other id gets null.
            if (i == WEATHER_FORECAST_LOADER_ID) {
                loader = new WeatherForecastNetworkLoader(getActivity(), mCatalogManager);
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<OperationResult<List<WeatherDayInfo>>> loader,
                                   OperationResult<List<WeatherDayInfo>> data) {
            List<WeatherDayInfo> result = data.resultObject;
            onWeatherForecastLoadFinish(result);
            // Destroying the loader after delivery means the next updateWeather or attach always
            // creates a new loader.
            getLoaderManager().destroyLoader(WEATHER_FORECAST_LOADER_ID);
        }

        @Override
        public void onLoaderReset(Loader<OperationResult<List<WeatherDayInfo>>> loader) {
        }
    }
}
