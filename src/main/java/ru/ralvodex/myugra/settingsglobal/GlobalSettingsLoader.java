/*
 * Runs the global-settings fetch on a background thread through the Android loader framework. Each
 * load assembles a fresh manager from a new network client, a JSON parser and the access-token
 * source taken from the application object, then returns that manager's OperationResult unchanged.
 */
package ru.ralvodex.myugra.settingsglobal;

import android.content.AsyncTaskLoader;
import android.content.Context;

import java.util.List;

import ru.ralvodex.myugra.IManagerFactory;
import ru.ralvodex.myugra.entities.GlobalSetting;
import ru.ralvodex.myugra.entities.OperationResult;
import ru.ralvodex.myugra.entities.parser.ICatalogParser;
import ru.ralvodex.myugra.entities.parser.JsonCatalogParser;
import ru.ralvodex.myugra.profile.IAccessTokenSource;

public class GlobalSettingsLoader extends AsyncTaskLoader<OperationResult<List<GlobalSetting>>> {
    /**
     * Kept so loadInBackground can build the network client and reach the application object.
     */
    private Context mContext;


    public GlobalSettingsLoader(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // Forces a load on every start, so a previous result is never reused and each start issues
        // a new network request.
        forceLoad();
    }

    @Override
    public OperationResult<List<GlobalSetting>> loadInBackground() {
        IGlobalSettingsNetworkClient networkClient = new DefaultGlobalSettingsNetworkClient(mContext);
        ICatalogParser catalogParser = new JsonCatalogParser();
        // Requires the application object to implement IManagerFactory; any other application
        // class makes this cast throw ClassCastException.
        IManagerFactory managerFactory = (IManagerFactory) mContext.getApplicationContext();
        IAccessTokenSource accessTokenSource = managerFactory.getUserInfoManager();
        IGlobalSettingsManager globalSettingsManager = new DefaultGlobalSettingsManager(catalogParser,
                networkClient,
                accessTokenSource);
        return globalSettingsManager.getGlobalSettingsFromNetwork();
    }
}
