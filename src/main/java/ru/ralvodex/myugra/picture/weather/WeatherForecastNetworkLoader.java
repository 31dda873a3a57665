/*
 * Loader for the weather forecast built on BaseOptionalLoader. It supplies the catalog manager's
 * stored weather list as the cached object and the manager's network call as the network
 * operation. It always asks for the network load, and does nothing extra when the result arrives.
 */
package ru.ralvodex.myugra.picture.weather;

import android.content.Context;

import java.util.List;

import ru.ralvodex.myugra.base.BaseOptionalLoader;
import ru.ralvodex.myugra.catalog.ICatalogManager;
import ru.ralvodex.myugra.entities.OperationResult;
import ru.ralvodex.myugra.entities.WeatherDayInfo;

public class WeatherForecastNetworkLoader extends BaseOptionalLoader<List<WeatherDayInfo>> {

    private final ICatalogManager mCatalogManager;

    public WeatherForecastNetworkLoader(Context context, ICatalogManager catalogManager) {
        super(context);
        mCatalogManager = catalogManager;
    }

    @Override
    protected boolean needToLoadFromNetwork(List<WeatherDayInfo> cachedObject) {
        // Returns true whatever the cached list holds, so every load goes to the network.
        return true;
    }

    @Override
    protected List<WeatherDayInfo> getCachedObject() {
        return mCatalogManager.getWeatherInfoList();
    }

    @Override
    protected OperationResult<List<WeatherDayInfo>> getNetworkOperationResult() {
        return mCatalogManager.loadWeatherInfoListFromNetwork();
    }

    @Override
    protected void onObjectLoaded(List<WeatherDayInfo> resultObject) {
        // this loader shouldn't do anything else while loading weather
    }
}
