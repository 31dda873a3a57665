/*
 * Shows a profile screen and a splash, and opens CityPackActivity once three flags are all true:
 * the city pack is loaded, the 5000 ms splash time has passed, and the activity is resumed. A
 * StartAppLoader run by the support LoaderManager fills the catalog manager. That run starts at
 * creation when the user already has an auth type, or after the profile fragment reports a
 * successful operation. Each flag is set in a different callback, and each of those callbacks
 * calls startCityPackActivityIfPossible, so whichever condition comes last triggers the switch. A
 * failed load brings back the profile screen, and a missing city pack opens a retry-or-exit
 * dialog.
 */
package ru.ralvodex.myugra;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.vk.sdk.VKUIHelper;

import ru.ralvodex.myugra.base.BaseActivity;
import ru.ralvodex.myugra.base.BaseFragment;
import ru.ralvodex.myugra.catalog.ICatalogManager;
import ru.ralvodex.myugra.catalog.citypack.CityPackActivity;
import ru.ralvodex.myugra.entities.City;
import ru.ralvodex.myugra.favorite.IFavoritesManager;
import ru.ralvodex.myugra.profile.IProfileAnalyticsPlugin;
import ru.ralvodex.myugra.profile.IUserInfoManager;
import ru.ralvodex.myugra.profile.LoginActivity;
import ru.ralvodex.myugra.profile.ProfileOptionFragment;
import ru.ralvodex.myugra.profile.RegisterActivity;
import ru.ralvodex.myugra.settingsglobal.GlobalSettingsManager;
import ru.ralvodex.myugra.splash.SplashFragment;
import ru.ralvodex.myugra.utils.ToastManager;

/**
 * Задача данного активити - обработать процесс авторизации пользователя и
 * загрузку каталога. Как только каталог и данные пользователя будут успешно загружены, стартует
 * CityPackActivity.
 * <p/>
 * <p>Для старта пользоваться следующим кодом:
 * <p/>
 * <p>Intent intent = new Intent(this, MainActivity.class);<br/>
 * startActivity(intent);
 */
public final class MainActivity extends BaseActivity implements ProfileOptionFragment.OnEventListener {
    /**
     * When true, onCreate skips the automatic load even for a user with an auth type, so the
     * profile screen is shown instead.
     */
    public static final String EXTRA_WITHOUT_LOAD_CITYPACK = "without_load_city_pack";
    /**
     * Id of the only loader here; it is destroyed both before each start and after each result, so
     * every start builds a new StartAppLoader.
     */
    private static final int START_APP_LOADER_ID = 1;
    /**
     * Milliseconds the splash stays up when the app is launched with ACTION_MAIN.
     */
    private static final long SPLASH_SHOW_INTERVAL = 5000l;
    private IProfileAnalyticsPlugin mProfileAnalyticsPlugin;
    private ViewGroup mSplashContainer;
    private ViewGroup mFragmentContainer;
    private ProgressBar mProgressBar;
    private Handler mUiHandler;
    /**
     * Set by the delayed SplashTimeout, or right away in onCreate when the launch action is not
     * ACTION_MAIN, so there is no wait.
     */
    private boolean mSplashTimeoutReached;
    /**
     * True only between onResume and onPause, so the next activity is never started while this one
     * is in the background.
     */
    private boolean mResumed;
    /**
     * Set only when the loader reports success and the catalog manager holds a non-null city pack.
     */
    private boolean mCityPackLoaded;
    // region Facade

    private ICatalogManager mCatalogManager;
    private IUserInfoManager mUserInfoManager;
    private IFavoritesManager mFavoritesManager;
    private ToastManager mToastManager;

    // endregion Facade

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Application object must implement IManagerFactory; otherwise this cast throws
        // ClassCastException.
        final IManagerFactory managerFactory = (IManagerFactory) getApplication();
        mCatalogManager = managerFactory.getCatalogManager();
        mUserInfoManager = managerFactory.getUserInfoManager();
        mFavoritesManager = managerFactory.getFavoritesManager();
        mToastManager = managerFactory.getToastManager();
        // Инициализируем аналитику
        mProfileAnalyticsPlugin = (IProfileAnalyticsPlugin) managerFactory.getAnalyticsManager()
                .getPluginById(R.id.profile_analytics_plugin);
        setContentView(R.layout.start_activity_layout);
        mFragmentContainer = (ViewGroup) findViewById(R.id.content_container);
        mSplashContainer = (ViewGroup) findViewById(R.id.splash_container);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        // Created on the main thread, so the posted SplashTimeout runs on the UI thread and may
        // touch views.
        mUiHandler = new Handler();
        final boolean withoutLoadCityPack =
                getIntent().getBooleanExtra(EXTRA_WITHOUT_LOAD_CITYPACK, false);
        GlobalSettingsManager globalSettings = new GlobalSettingsManager(this);
        // The settings load is started here but the manager instance is not kept by this activity.
        globalSettings.startLoadData();
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // After recreation, such as a rotation, the fragment manager restores fragments by tag, so
        // only missing ones are added and none are duplicated; both additions share one
        // transaction.
        ProfileOptionFragment profileOptionFragment = (ProfileOptionFragment) getSupportFragmentManager
                ().findFragmentByTag(
                ProfileOptionFragment.TAG);
        if (profileOptionFragment == null) {
            profileOptionFragment = new ProfileOptionFragment();
            transaction.add(mFragmentContainer.getId(),
                    profileOptionFragment,
                    ProfileOptionFragment.TAG);
        }
        SplashFragment splashFragment = (SplashFragment) getSupportFragmentManager()
                .findFragmentByTag(SplashFragment.TAG);
        if (splashFragment == null) {
            splashFragment = new SplashFragment();
            transaction.add(mSplashContainer.getId(),
                    splashFragment,
                    SplashFragment.TAG);
        }
        transaction.commit();
        // A non-null auth type means the user is already known, so loading starts at once;
        // otherwise the profile fragment stays visible for login or registration.
        if (mUserInfoManager.getAuthType() != null && !withoutLoadCityPack) {
            startLoadCityPack();
        } else {
            // Показываем экран авторизации.
            hideProgressOnViews();
        }
        // The splash appears only on a launcher start; for other intents the timeout flag is set
        // at once, so the switch waits only for the load and for onResume.
        if (Intent.ACTION_MAIN.equals(getIntent().getAction())) {
            // Если приложение стартовало 'нормально', покажем сплэш.
            mSplashContainer.setVisibility(View.VISIBLE);
            scheduleSplashTimeout();
        } else {
            mSplashTimeoutReached = true;
        }
    }

    private void startLoadCityPack() {
        // Запускаем лоадер. Если он уже есть (например, при повороте), то пускаем
        // новый, отпустив и удалив старый.
        final LoaderManager loaderManager = getSupportLoaderManager();
        // initLoader would reuse an existing loader with this id and not run it again, so the old
        // one is destroyed first to force a fresh load.
        loaderManager.destroyLoader(START_APP_LOADER_ID);
        loaderManager.initLoader(START_APP_LOADER_ID,
                null,
                new StartAppLoaderCallbacks());
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;
        VKUIHelper.onResume(this);
        // mResumed is set before the check, so a switch that was held back while the activity was
        // paused happens here.
        startCityPackActivityIfPossible();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mResumed = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        VKUIHelper.onDestroy(this);
    }

    @Override
    public void onBackPressed() {
        // Логика следующая. Если у нас отображается сплешь, то мы не должны делать backPressed.
        // Если пользователь не авторизован, просто скрываем сплешь, иначе показываем
        // сообщение о загрузке каталога.
        boolean callSuper = true;
        // Back never leaves the activity while the splash is visible: with no auth type there is
        // nothing loading, so the splash is just hidden; otherwise a toast says the catalog is
        // still loading.
        if (mSplashContainer.getVisibility() == View.VISIBLE) {
            callSuper = false;
            if (mUserInfoManager.getAuthType() == null) {
                mSplashContainer.setVisibility(View.GONE);
            } else {
                mToastManager.showToast(R.string.toast_catalog_is_loading, Toast.LENGTH_LONG);
            }
        }
        if (callSuper) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded to the profile fragment only if it exists.
        final ProfileOptionFragment profileOptionFragment = (ProfileOptionFragment)
                getSupportFragmentManager().findFragmentByTag(ProfileOptionFragment.TAG);
        if (profileOptionFragment != null) {
            profileOptionFragment.handleOnActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Hides the profile content behind the progress bar while the loader or a profile operation
     * runs.
     */
    private void showProgressOnViews() {
        mFragmentContainer.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressOnViews() {
        mFragmentContainer.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * success is the loader's Boolean. false means the user-info refresh failed and the user was
     * logged out, so the profile screen returns. true with a null city pack means the cache and
     * network gave nothing, and the dialog offers a retry or an exit.
     */
    private void handleOnLoadCityPackFinished(boolean success) {
        if (success) {
            if (mCatalogManager.getCityPack() != null) {
                onCityPackLoaded();
            } else {
                final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setTitle(R.string.error);
                dialogBuilder.setMessage(R.string.catalog_null_error_text);
                final CityPackLoadErrorDialogListener dialogListener =
                        new CityPackLoadErrorDialogListener();
                dialogBuilder
                        .setPositiveButton(R.string.ok, dialogListener)
                        .setNegativeButton(R.string.cancel, dialogListener)
                        .setOnCancelListener(dialogListener);
                final AlertDialog dialog = dialogBuilder.create();
                dialog.show();
            }
        } else {
            hideProgressOnViews();
            // If the timeout has not passed yet, the splash stays for now; onSplashTimeout hides
            // it later when there is no auth type.
            if (mSplashTimeoutReached) {
                mSplashContainer.setVisibility(View.GONE);
            }
        }
    }

    private void onCityPackLoaded() {
        mCityPackLoaded = true;
        startCityPackActivityIfPossible();
    }

    private void onSplashTimeout() {
        mSplashTimeoutReached = true;
        startCityPackActivityIfPossible();
        // Without an auth type no load is running, so the splash is removed to uncover the profile
        // screen.
        if (mUserInfoManager.getAuthType() == null) {
            mSplashContainer.setVisibility(View.GONE);
        }
    }

    private void startCityPackActivityIfPossible() {
        // Example: the load ends at 2 s, so mCityPackLoaded is set but nothing happens; at 5 s
        // onSplashTimeout finds all three flags true and switches. If the app was paused at 5 s,
        // the next onResume does it.
        if (mCityPackLoaded && mSplashTimeoutReached && mResumed) {
            final IUserInfoManager.AuthType authType = mUserInfoManager.getAuthType();
            final City city = mCatalogManager.getCurrentCity();
            mProfileAnalyticsPlugin.onAppAuthenticationComplete(authType, city.name);
            Intent intent = new Intent(this, CityPackActivity.class);
            startActivity(intent);
            // finish removes this activity, so Back from CityPackActivity does not return to the
            // splash or profile screen.
            finish();
        }
    }

    @Override
    public void onFragmentReady(BaseFragment sender) {
    }

    @Override
    public void onUnrecoverableError(BaseFragment sender) {
    }

    @Override
    public void onOperationStart(BaseFragment sender, boolean hideContent) {
        // Only operations from the fragment tagged as the profile fragment toggle the progress
        // view.
        if (ProfileOptionFragment.TAG.equals(sender.getTag())) {
            showProgressOnViews();
        }
    }

    @Override
    public void onOperationFinish(BaseFragment sender, boolean success, boolean canFinish) {
        if (ProfileOptionFragment.TAG.equals(sender.getTag())) {
            // A successful profile operation, such as a login, starts the same load as an already
            // authorized launch.
            if (success) {
                startLoadCityPack();
            } else {
                hideProgressOnViews();
            }
        }
    }

    @Override
    public void onRegisterButtonClick(ProfileOptionFragment sender) {
        Intent intent = new Intent(this, RegisterActivity.class);
        startActivity(intent);
    }

    @Override
    public void onLoginButtonClick(ProfileOptionFragment sender) {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    private void scheduleSplashTimeout() {
        // Runs onSplashTimeout on the UI thread through mUiHandler after SPLASH_SHOW_INTERVAL.
        class SplashTimeout implements Runnable {
            @Override
            public void run() {
                onSplashTimeout();
            }
        }
        mUiHandler.postDelayed(new SplashTimeout(), SPLASH_SHOW_INTERVAL);
    }

    /**
     * Handles the dialog shown for a null city pack: OK reruns the loader, while Cancel or
     * dismissing the dialog with Back finishes the activity.
     */
    private class CityPackLoadErrorDialogListener implements
            DialogInterface.OnClickListener,
            DialogInterface.OnCancelListener {

        @Override
        public void onCancel(DialogInterface dialog) {
            onNegative();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Every button other than positive counts as negative and closes the activity.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                onPositive();
            } else {
                onNegative();
            }
            dialog.dismiss();
        }

        private void onPositive() {
            startLoadCityPack();
        }

        private void onNegative() {
            finish();
        }
    }

    // Колбэки лоадера старта приложения: обновление данных пользователя и загрузка цитпака.
    private class StartAppLoaderCallbacks implements LoaderManager.LoaderCallbacks<Boolean> {

        @Override
        public Loader<Boolean> onCreateLoader(int id, Bundle args) {
            // The progress view appears as soon as a loader is created, before any background
            // work.
            showProgressOnViews();
            Loader<Boolean> loader = null;
            switch (id) {
                case START_APP_LOADER_ID:
                    loader = new StartAppLoader(MainActivity.this,
                            mUserInfoManager,
                            mFavoritesManager,
                            mCatalogManager);
                    break;
                // An unknown id returns null, and no loader is created.
                default:
                    break;
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Boolean> loader, Boolean loadResult) {
            // Destroyed at once, so this result is handled only once and a later startLoadCityPack
            // builds a new loader.
            getSupportLoaderManager().destroyLoader(START_APP_LOADER_ID);
            handleOnLoadCityPackFinished(loadResult);
        }

        /**
         * Called when the loader manager resets this loader, which may happen when it is
         * destroyed.
         */
        @Override
        public void onLoaderReset(Loader<Boolean> loader) {
            // Показываем загрузку
            showProgressOnViews();
        }
    }
}
