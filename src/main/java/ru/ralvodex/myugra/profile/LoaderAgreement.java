/*
 * Fetches the agreement as an OperationResult<String> from the user-info manager, on the
 * background thread of an AsyncTaskLoader.
 */
package ru.ralvodex.myugra.profile;

import android.app.Activity;
import android.app.Application;
import android.content.AsyncTaskLoader;

import ru.ralvodex.myugra.IManagerFactory;
import ru.ralvodex.myugra.entities.OperationResult;

public class LoaderAgreement extends AsyncTaskLoader<OperationResult<String>> {

    /**
     * Keeps the application rather than the activity, so the loader holds no reference to a
     * particular activity instance.
     */
    private final Application application;

    public LoaderAgreement(Activity activity) {
        super(activity);
        this.application = activity.getApplication();
    }

    @Override
    public OperationResult<String> loadInBackground() {
        IManagerFactory managerFactory = (IManagerFactory) application;
        IUserInfoManager userInfoManager = managerFactory.getUserInfoManager();
        return userInfoManager.agreement();
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // forceLoad on every start, so each start issues a fresh request to the manager.
        forceLoad();
    }
}
