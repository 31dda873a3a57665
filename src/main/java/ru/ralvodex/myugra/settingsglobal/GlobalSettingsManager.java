/*
 * Downloads global settings through a loader bound to the given activity and stores each returned
 * key/value pair as an int in the default SharedPreferences. startLoadData starts the loader. When
 * data arrives, the callback destroys the loader, keeps the list in mSettingsList, and then writes
 * it out through onLoadReady.
 */
package ru.ralvodex.myugra.settingsglobal;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Loader;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.List;

import ru.ralvodex.myugra.entities.GlobalSetting;
import ru.ralvodex.myugra.entities.OperationResult;

public class GlobalSettingsManager {
    /**
     * Identifies this loader in the activity's LoaderManager, so it must not collide with other
     * loader IDs used by the same activity.
     */
    private static final int SETTINGS_LOADER = 10;
    private List<GlobalSetting> mSettingsList;
    private Activity mActivity;

    public GlobalSettingsManager(Activity activity){
        mActivity = activity;
    }

    public void startLoadData(){
        // If a loader with this ID already exists, initLoader reuses it instead of creating a new
        // GlobalSettingsLoader.
        mActivity.getLoaderManager().initLoader(SETTINGS_LOADER, null, new LoaderListSettingsCallback());
    }

    private void onLoadReady(){
        // A null list, for example after a network or parse failure, leaves all preferences
        // unchanged.
        if(mSettingsList != null){
            for(GlobalSetting setting: mSettingsList){
                setPreference(setting.getKey(), setting.getValue());
            }
        }
    }

    private void setPreference(String key, int value){
        // Each setting opens its own editor and commits separately, so ten settings mean ten
        // synchronous writes.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mActivity);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    private class LoaderListSettingsCallback implements LoaderManager.LoaderCallbacks<OperationResult<List<GlobalSetting>>> {
        @Override
        public Loader<OperationResult<List<GlobalSetting>>> onCreateLoader(int id, Bundle args) {
            return new GlobalSettingsLoader(mActivity);
        }

        @Override
        public void onLoadFinished(Loader<OperationResult<List<GlobalSetting>>> loader, OperationResult<List<GlobalSetting>> data) {
            // Destroying the loader first means each result is consumed once; a later
            // startLoadData creates a new loader and fetches again.
            mActivity.getLoaderManager().destroyLoader(SETTINGS_LOADER);
            mSettingsList = data.resultObject;
            onLoadReady();
        }

        @Override
        public void onLoaderReset(Loader<OperationResult<List<GlobalSetting>>> loader) {
        }
    }
}
