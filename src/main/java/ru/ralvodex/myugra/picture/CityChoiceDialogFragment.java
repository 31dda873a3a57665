/*
 * Shows the city pack's cities as a checkable list, marks the catalog's current city, and on a tap
 * stores that city as current, notifies the host activity and reports the choice to analytics.
 * onAttach gathers the managers and a copy of the city list before any view exists. onCreateView
 * builds the adapter from that list. updateCityPack swaps in a fresh list, but only while the
 * fragment is added. The host activity must implement OnEventListener, because the cast on attach
 * fails otherwise.
 */
package ru.ralvodex.myugra.picture;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

import ru.ralvodex.myugra.IManagerFactory;
import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.base.ui.NonScrollListView;
import ru.ralvodex.myugra.catalog.ICatalogManager;
import ru.ralvodex.myugra.entities.City;
import ru.ralvodex.myugra.entities.CityPack;

/**
 * Фрагмент, реализующий диалог для выбора текущего города.
 *VERY IMPORTANT: для работы данного диалога необходимо реализовать интерфейс
 * {@link CityChoiceDialogFragment.OnEventListener}
 */
public class CityChoiceDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener {

    /**
     * Основной тэг данного класса
     */
    public static final String TAG = CityChoiceDialogFragment.class.getSimpleName();

    /**
     * Set in onAttach from the application's manager factory, so the application object must
     * implement IManagerFactory.
     */
    private ICatalogManager mCatalogManager;
    private IPictureOfDayAnalyticsPlugin mPictureOfDayAnalyticsPlugin;
    private OnEventListener mOnEventListener;


    // Entities
    private List<City> mCities;

    // Views
    private NonScrollListView mCitiesList;
    /**
     * Exists only between onCreateView and onDestroyView; both view fields are set to null there.
     */
    private CityChoiceListAdapter mCityAdapter;

    public interface OnEventListener {
        void onCurrentCityChanged(CityChoiceDialogFragment dialog, City currentCity);
    }

    // Fragment lifecycle-callbacks

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        IManagerFactory managerFactory = (IManagerFactory) activity.getApplication();
        mCatalogManager = managerFactory.getCatalogManager();
        mPictureOfDayAnalyticsPlugin = (IPictureOfDayAnalyticsPlugin) managerFactory
                .getAnalyticsManager().getPluginById(IPictureOfDayAnalyticsPlugin.ID);
        // Throws ClassCastException if the hosting activity does not implement OnEventListener.
        mOnEventListener = (OnEventListener) getActivity();
        CityPack cityPack = mCatalogManager.getCityPack();
        // With no cached city pack the list starts empty rather than null, so the adapter and the
        // indexOf lookup still work.
        mCities = (cityPack == null) ? new ArrayList<City>() : cityPack.copyCitiesList();
        // Called during attach so the style is set before the dialog and its view are created.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialogView = inflater.inflate(R.layout.city_choice_dialog_layout, container, false);
        mCitiesList = (NonScrollListView) dialogView.findViewById(R.id.city_choice_dialog_list);
        mCitiesList.setOnItemClickListener(this);
        mCityAdapter = new CityChoiceListAdapter(mCities);
        mCitiesList.setAdapter(mCityAdapter);
        setCurrentCityChecked();
        return dialogView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mPictureOfDayAnalyticsPlugin.onCityChoiceDialogResume();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mCitiesList = null;
        mCityAdapter = null;
    }

    private void setCurrentCityChecked() {
        City selectedCity = mCatalogManager.getCurrentCity();
        // indexOf compares with City.equals; a current city that is missing from the list, or
        // null, gives -1.
        int checkedIndex = mCities.indexOf(selectedCity);
        mCitiesList.setItemChecked(checkedIndex, true);
    }

    /**
     * Должен быть вызван после успешной загрузки и записи нового городского пакэта.
     * Инициализирует новую переменную mCities и вызывает поочередно методы
     * {@link CityChoiceListAdapter#updateCities(java.util.List)} и
     * {@link CityChoiceDialogFragment#setCurrentCityChecked()}
     */
    public void updateCityPack() {
        if (isAdded()) {
            CityPack cityPack = mCatalogManager.getCityPack();
            // Replaces the field with a new copy, so the adapter and the checked-index lookup work
            // on the same list object.
            mCities = cityPack.copyCitiesList();
            mCityAdapter.updateCities(mCities);
            // Runs after the adapter update so the checked position is computed against the new
            // list.
            setCurrentCityChecked();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Negative positions are ignored, so no city is read for them.
        if(position >= 0) {
            City city = mCityAdapter.getItem(position);
            // The catalog is updated before the listener runs, so a listener that calls
            // getCurrentCity already sees the tapped city.
            mCatalogManager.setCurrentCity(city);
            mOnEventListener.onCurrentCityChanged(this, city);
            mPictureOfDayAnalyticsPlugin.onCityChoiceClick(city.name);
        }
    }
}
