/*
 * Shows the picture of the day with a header for the current city, a publications list and a child
 * weather fragment, and reports screen views and scroll depth to analytics. Data comes from two
 * loaders: one prepares the catalog when no city pack is cached, the other fetches the picture.
 * Each result is pushed into the view only while a view exists. Images are requested through the
 * image manager: a default drawable stands in at first, and onFinishLoad refreshes the view when a
 * bitmap arrives. Scrolling drives the host activity's action bar alpha and the analytics depth
 * counter.
 */
package ru.ralvodex.myugra.picture;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import ru.ralvodex.myugra.IManagerFactory;
import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.base.BaseFragment;
import ru.ralvodex.myugra.base.CatalogPreparatorLoader;
import ru.ralvodex.myugra.base.ui.ScrollViewWithListener;
import ru.ralvodex.myugra.catalog.ICatalogManager;
import ru.ralvodex.myugra.entities.Card;
import ru.ralvodex.myugra.entities.City;
import ru.ralvodex.myugra.entities.CityPack;
import ru.ralvodex.myugra.entities.ImageDescriptor;
import ru.ralvodex.myugra.entities.OperationResult;
import ru.ralvodex.myugra.entities.PictureOfTheDay;
import ru.ralvodex.myugra.entities.Publication;
import ru.ralvodex.myugra.image.IImageManager;
import ru.ralvodex.myugra.menu.MenuItemUtils;
import ru.ralvodex.myugra.picture.weather.WeatherForecastFragment;
import ru.ralvodex.myugra.publication.PublicationScreenActivity;

/**
 * Класс фрагмента экрана, отображающего
 * картинку дня в виде кнопки.
 * Фрагмент также содержит в виде под-фрагмента блок показа погоды
 * на этот день.
 */
public final class PictureOfTheDayFragment extends BaseFragment
        implements PictureOfTheDayView.IPictureOfTheDayViewListener, IImageManager.OnLoadListener,
        ScrollViewWithListener.IScrollViewListener {

    /**
     * Константная строка, представляющая имя класса {@link PictureOfTheDayFragment}
     */
    public static final String TAG = PictureOfTheDayFragment.class.getSimpleName();

    /**
     * Implemented by the host activity; onAttach casts the activity to this type, so any other
     * activity fails with ClassCastException.
     */
    public interface OnEventListener {
        /**
         * Вызывается при прокрутке
         * {@link PictureOfTheDayView#getScrollView()}
         *
         * @param fragment текущий экземпляр фрагмента
         * @param percent  процент изменения alpha канала ActionBar от 0f до 1f
         */
        void onActionBarAlphaNeedChange(PictureOfTheDayFragment fragment, float percent);


        /**
         * Вызывается когда пользователь выбирает опцию «Другой город» в меню опций
         *
         * @param fragment текущий экземпляр фрагмента
         */
        void onOtherCityOptionMenuItemSelected(PictureOfTheDayFragment fragment);
    }

    /**
     * Loader ids within this fragment's LoaderManager; they must differ, because each id is bound
     * to its own callbacks.
     */
    private static final int CITY_PACK_LOADER_ID = 1;
    private static final int PICTURE_DAY_LOADER_ID = 2;

    /**
     * Ссылка на {@link ICatalogManager}
     */
    private ICatalogManager mCatalogManager;

    /**
     * Ссылка на {@link IImageManager}
     */
    private IImageManager mImageManager;

    /**
     * Ссылка на {@link IPictureOfDayAnalyticsPlugin}
     */
    private IPictureOfDayAnalyticsPlugin mPictureOfDayAnalyticsPlugin;

    /**
     * Ссылка на {@link OnEventListener}.
     * Устанавливается в методе {@link #onAttach(Activity)} как результат
     * приведения типа Activity к {@link OnEventListener}
     */
    private OnEventListener mOnEventListener;

    /**
     * Stays null until the catalog has a city pack; in that case onAttach starts the city pack
     * loader, and its callback fills this field.
     */
    private CityPack mCityPack;
    /**
     * The current city shown in the header and passed into category intents; it is set only
     * through updateCity.
     */
    private City mCity;
    /**
     * Ссылка на объект картинки дня {@link PictureOfTheDay}
     */
    private PictureOfTheDay mPicture;

    /**
     * Ссылка на основной View отображающий данные по текущему материалу
     */
    private PictureOfTheDayView mPictureView;

    /**
     * Ссылка на фрагмент показа погоды
     */
    private WeatherForecastFragment mWeatherFragment;

    /**
     * Последняя видимая позиция списка для формирования аналитики
     * {@link PictureOfTheDayView#getLastVisiblePosition()}
     */
    private int mAnalyticsLastVisibleItem;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        IManagerFactory managerFactory = (IManagerFactory) activity.getApplication();
        mCatalogManager = managerFactory.getCatalogManager();
        mImageManager = managerFactory.getImageManager();
        mPictureOfDayAnalyticsPlugin = (IPictureOfDayAnalyticsPlugin) managerFactory
                .getAnalyticsManager().getPluginById(IPictureOfDayAnalyticsPlugin.ID);
        mOnEventListener = (OnEventListener) activity;
        // A cached pack lets onActivityCreated finish setup at once; otherwise
        // CatalogPreparatorLoader prepares the catalog and its callback finishes setup.
        mCityPack = mCatalogManager.getCityPack();
        if (mCityPack == null) {
            getLoaderManager().initLoader(CITY_PACK_LOADER_ID, null, new CityPackCacheLoaderCallbacks());
        }
        // Starts with the cached picture, which may be null; the picture loader replaces it when
        // it returns a result.
        mPicture = mCatalogManager.getPictureOfTheDay();
        mWeatherFragment = new WeatherForecastFragment();
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Uses replace with a tag, so the container holds one weather child even if attach runs
        // again.
        ft.replace(R.id.picture_weather_container, mWeatherFragment, WeatherForecastFragment.TAG);
        ft.commit();
        setHasOptionsMenu(true);
        // The picture loader is started on every attach, whether or not a cached picture was
        // found.
        getLoaderManager().initLoader(PICTURE_DAY_LOADER_ID, null, new PictureDayLoaderCallbacks());
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Handles only the cached-pack case. The loader path calls onCityPackLoadFinish from its
        // own callback, so setup runs exactly once on either path.
        if (mCityPack != null) {
            onCityPackLoadFinish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mPictureView = new PictureOfTheDayView(getActivity());
        mPictureView.setFocusable(true);
        mPictureView.setFocusableInTouchMode(true);
        mPictureView.setListener(this);
        mPictureView.getScrollView().registerListener(this);
        return mPictureView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Load callbacks are registered only while a view exists, because onFinishLoad writes to
        // mPictureView.
        mImageManager.registerOnLoadListener(this);
        // mCity can still be null here while the pack loads; updateCity fills in the name later.
        updateCityName();
        // Resets the scroll depth, so each new view reports depths starting from zero again.
        mAnalyticsLastVisibleItem = 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        mPictureOfDayAnalyticsPlugin.onPictureOfDayResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The image manager's fragment cache is cleared on every pause.
        mImageManager.cleanupFragmentCache();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both listeners are unregistered before mPictureView is set to null, so no callback
        // reaches a view that is gone.
        mImageManager.unregisterOnLoadListener(this);
        mPictureView.getScrollView().unregisterListener(this);
        mPictureView = null;
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The Handler is bound to the calling thread's looper. The other-city item becomes visible
        // 400 ms after each menu preparation rather than at once.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (menu != null) {
                    MenuItem otherCityItem = menu.findItem(R.id.other_city_item_id);
                    if (otherCityItem != null) {
                        otherCityItem.setVisible(true);
                    }
                }
            }
        }, 400);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.picture_of_day_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.other_city_item_id) {
            mOnEventListener.onOtherCityOptionMenuItemSelected(this);
        }
        // Returns true for every item, not only the other-city one.
        return true;
    }

    private void onCityPackLoadFinish() {
        // Reads the current city from the catalog once a pack is available, then calls
        // onFragmentReady.
        updateCity(mCatalogManager.getCurrentCity());
        onFragmentReady();
    }

    public void updateCity(City city) {
        mCity = city;
        updateCityName();
        // The weather child is refreshed only when it is attached.
        if (mWeatherFragment != null && mWeatherFragment.isAdded()) {
            mWeatherFragment.updateWeather();
        }
    }

    private void updateCityName() {
        if (mPictureView != null) {
            mPictureView.updateCityName(mCity);
        }
    }

    private void updatePicture() {
        // The loader can finish before the view is created or after it is destroyed; in those
        // cases the picture is kept in mPicture and only the view update is skipped.
        if (isAdded() && mPicture != null && mPictureView != null) {
            mPictureView.updatePicture(mPicture);
        }
    }

    /**
     * Данный метод вызывается {@link Loader} по окончанию загрузки.
     *
     * @param result - результат, возвращенный загрузчиком
     */
    private void handleLoaderFinish(PictureOfTheDay result) {
        // A null result leaves the cached picture in place.
        if (result != null) {
            mPicture = result;
            updatePicture();
        }
    }

    /**
     * Данный метод вызывается {@link Loader} с ошибкой загрузки
     *
     * @param result результат, возвращенный загрузчиком
     */
    private void handleLoaderError(OperationResult<?> result) {
        // A toast is shown only when checkAuthErrorFree returns true; the result's client code is
        // mapped to a string resource.
        if (checkAuthErrorFree(result)) {
            int errorMessageId = OperationResult.getStringResourceForClientCode(result.clientCode);
            mToastManager.showToast(errorMessageId, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onScrollChanged(ScrollViewWithListener sender, int l, int t, int oldl, int oldt) {
        // рассчитываем альфу для ActionBar
        int actionBarHeight = getActivity().getActionBar().getHeight();
        // Example: an action bar 100 px high and a button start of 500 gives a fade range of 400
        // px.
        int viewExpectedHeight = mPictureView.getButtonStartVisibleScrollY() - actionBarHeight;
        // t is clamped to 0..viewExpectedHeight, so with a range of 400, t=200 gives 0.5, t=-10
        // gives 0 and t=600 gives 1.0.
        float percent = (float) Math.min(Math.max(t, 0), viewExpectedHeight) / viewExpectedHeight;
        mOnEventListener.onActionBarAlphaNeedChange(this, percent);

        // берем видимость итема списка
        int headerHeight = mPictureView.getButtonStartVisibleScrollY();
        int listHeight = mPictureView.getBottomScrollY() - headerHeight;
        // Estimates an average item height. Dividing by at least 1 avoids a division by zero when
        // the last visible position is 0.
        int itemHeight = listHeight / Math.max(mPictureView.getLastVisiblePosition(), 1);
        // When the list is shorter than the position count the height rounds down to 0, so it is
        // raised to 1 for the division below.
        itemHeight = (itemHeight == 0) ? 1 : itemHeight;
        // Example: header 500, bottom 1500, last position 4 gives an item height of 250; t=300
        // then gives (300+500)/250 = 3.
        int lastVisibleItem = (t + headerHeight) / itemHeight;
        // Only a new maximum is reported, so each depth is sent at most once per view.
        if (lastVisibleItem > mAnalyticsLastVisibleItem) {
            mAnalyticsLastVisibleItem = lastVisibleItem;
            mPictureOfDayAnalyticsPlugin.onPictureOfDayListScroll(mAnalyticsLastVisibleItem);
        }
    }

    @Override
    public void onCategoryClick(String categoryKey) {
        // The category intent carries the current city, which is null until the pack has loaded.
        Intent categoryIntent = MenuItemUtils.createCategoryIntent(getActivity(), mCity, categoryKey);
        startActivity(categoryIntent);
    }

    @Override
    public void onPublicationClick(Publication publication) {
        Intent intent = new Intent(getActivity(), PublicationScreenActivity.class);
        // The screen receives the publication id and its type as a string under these extra keys.
        intent.putExtra("ru.ralvodex.myugra.intent.extra.BASE_CARD_ID", publication.id);
        intent.putExtra("ru.ralvodex.myugra.intent.extra.PUBLICATION_TYPE", publication.type.toString());
        startActivity(intent);
    }

    @Override
    public Bitmap getBitmapForMainPicture() {
        Bitmap result = null;
        // A picture without an image yields null instead of the default drawable.
        ImageDescriptor cardImage = mPicture.image;
        if (cardImage != null) {
            result = getBitmapForCardImage(cardImage, R.drawable.picture_bg_default);
        }
        return result;
    }

    @Override
    public Bitmap getBitmapForPublicationItem(ImageDescriptor imageDescriptor) {
        return getBitmapForCardImage(imageDescriptor, R.drawable.all_bg_big);
    }

    @Override
    public Card getRelatedCardForPublication(Publication publication) {
        // Looks up the card in the catalog's current city pack by the publication's cardId.
        return mCatalogManager.getCityPack().getCardById(publication.cardId);
    }

    private Bitmap getBitmapForCardImage(ImageDescriptor imageDescriptor, int defaultResource) {
        // The default drawable is decoded on every call, even when the image manager returns a
        // bitmap.
        Bitmap defaultListImage = BitmapFactory.decodeResource(getResources(), defaultResource);
        Bitmap result = null;
        if (imageDescriptor != null) {
            result = mImageManager.loadImageBitmapFromCacheOrNetworkAsync(imageDescriptor);
        }
        // A null result from the image manager falls back to the default; onFinishLoad later
        // refreshes the view once the bitmap has loaded.
        if (result == null) {
            result = defaultListImage;
        }
        return result;
    }

    @Override
    public void onFinishLoad(IImageManager sender, ImageDescriptor descriptor, Bitmap bitmap) {
        if (bitmap != null) {
            // The main image is replaced only when the loaded descriptor equals the current
            // picture's image.
            if (mPicture != null && descriptor.equals(mPicture.image)) {
                mPictureView.updateMainImage(bitmap);
            }
            // The publications list is refreshed for any loaded bitmap, so its items ask for their
            // bitmaps again.
            mPictureView.updatePublicationsList();
        }
    }

    /**
     * Waits for the catalog to be prepared when no city pack was cached at attach time.
     */
    private class CityPackCacheLoaderCallbacks implements LoaderManager.LoaderCallbacks<Boolean> {
        @Override
        public Loader<Boolean> onCreateLoader(int id, Bundle args) {
            Loader<Boolean> loader = null;
            // Any other id yields a null loader.
            if (id == CITY_PACK_LOADER_ID) {
                loader = new CatalogPreparatorLoader(getActivity(), mCatalogManager);
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Boolean> loader, Boolean data) {
            // The Boolean result is not read; the pack is read again from the catalog manager.
            mCityPack = mCatalogManager.getCityPack();
            onCityPackLoadFinish();
            // Destroyed after one delivery, so a later attach without a cached pack starts a new
            // load.
            getLoaderManager().destroyLoader(CITY_PACK_LOADER_ID);
        }

        @Override
        public void onLoaderReset(Loader<Boolean> loader) {

        }
    }

    private class PictureDayLoaderCallbacks implements LoaderManager.LoaderCallbacks<OperationResult<PictureOfTheDay>> {
        @Override
        public Loader<OperationResult<PictureOfTheDay>> onCreateLoader(int id, Bundle args) {
            Loader<OperationResult<PictureOfTheDay>> loader = null;
            if (id == PICTURE_DAY_LOADER_ID) {
                loader = new PictureOfTheDayLoader(getActivity(), mCatalogManager);
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<OperationResult<PictureOfTheDay>> loader, OperationResult<PictureOfTheDay> data) {
            // A missing resultObject counts as a failure, and the whole OperationResult is passed
            // on for its client code.
            if (data.resultObject != null) {
                handleLoaderFinish(data.resultObject);
            } else {
                handleLoaderError(data);
            }
            // Destroyed after one delivery, so initLoader on the next attach starts a fresh load
            // instead of redelivering this result.
            getLoaderManager().destroyLoader(PICTURE_DAY_LOADER_ID);
        }

        @Override
        public void onLoaderReset(Loader<OperationResult<PictureOfTheDay>> loader) {

        }
    }
}
