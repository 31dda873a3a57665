/*
 * Backs a realty search filter screen. On attach it builds the option lists (area bounds, room
 * counts, floor ranges, sort and floor-position choices), gets the realty manager from the
 * application and starts a city loader. Subclasses fill mRealtyFilter and call submitFilter, which
 * opens the listing screen for a result; an OK result closes the hosting activity. Clearing the
 * estate or deal type asks the host activity to replace the fragment and passes along the current
 * city list. A city load that returns null or an empty list leads to a toast and
 * onUnrecoverableError.
 */
package ru.ralvodex.myugra.realty.filter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ru.ralvodex.myugra.IManagerFactory;
import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.base.BaseFragment;
import ru.ralvodex.myugra.entities.OperationResult;
import ru.ralvodex.myugra.entities.RealEstateInfo;
import ru.ralvodex.myugra.entities.RealtyCity;
import ru.ralvodex.myugra.entities.RealtyEnumNames;
import ru.ralvodex.myugra.entities.RealtyFilter;
import ru.ralvodex.myugra.realty.IRealtyManager;
import ru.ralvodex.myugra.realty.RealtyCitiesLoader;
import ru.ralvodex.myugra.realty.form.FormRealtyFragment.IntNamePair;
import ru.ralvodex.myugra.realty.type.RealtyListActivity;

public class FilterRealtyFragment extends BaseFragment {

    private static final int REALTY_CITIES_LOADER_ID = 1;

    private static final int REALTY_LIST_REQUEST_CODE = 1;
    private static final int MAX_ROOM_COUNT = 10;

    protected List<IntNamePair> mAreasMax;
    protected List<IntNamePair> mAreasMin;
    protected List<IntNamePair> mRoomCountPairs;
    protected List<IntNamePair> mSortPairs;
    protected List<IntNameMinMaxPair> mFlatFloorCountPairs;
    protected List<IntNameMinMaxPair> mCottageFloorCountPairs;
    protected List<IntNamePair> mFlatFloorPairs;

    protected List<RealtyCity> mRealtyCities;

    protected RealtyFilter mRealtyFilter = new RealtyFilter();

    protected IRealtyManager mRealtyManager;


    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        // The option lists are rebuilt on every attach, so they always reflect the current
        // activity's resources.
        mAreasMax = createAreasMax();
        mAreasMin = createAreasMin();
        mRoomCountPairs = createRoomCountPairs(activity);
        mFlatFloorCountPairs = createFloorCountPairs();
        mCottageFloorCountPairs = createCottageFloorCountPairs();
        mFlatFloorPairs = createFloorPairs(activity);
        mSortPairs = createSortPairs(activity);

        // The manager must be set before initLoader below, because onCreateLoader hands
        // mRealtyManager to the loader. The cast requires the Application to implement
        // IManagerFactory.
        IManagerFactory managerFactory = (IManagerFactory) activity.getApplication();
        mRealtyManager = managerFactory.getRealtyManager();

        if (mRealtyCities == null) {   // города хранятся во фрагменте и загружаются только если их ещё нет
            getLoaderManager().initLoader(REALTY_CITIES_LOADER_ID, null, new CitiesLoaderCallbacks());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data ){
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the listing screen finishes the filter activity; any other result
        // code leaves the filter open for editing.
        if ((requestCode == REALTY_LIST_REQUEST_CODE) && (resultCode == Activity.RESULT_OK)){
            getActivity().finish();
        }
    }

    public List<RealtyCity> getRealtyCities() {
        return mRealtyCities;
    }

    public void setRealtyCities(List<RealtyCity> realtyCities) {
        this.mRealtyCities = realtyCities;
    }

    protected void submitFilter() {
        Intent intent = new Intent(getActivity(), RealtyListActivity.class);
        // The filter object is sent whole, so RealtyFilter must fit one of the Serializable or
        // Parcelable putExtra overloads. The estate type is also sent on its own extra and may be
        // null.
        intent.putExtra("ru.ralvodex.myugra.intent.extra.FILTER", mRealtyFilter);
        intent.putExtra("ru.ralvodex.myugra.intent.extra.ESTATE_TYPE", mRealtyFilter.estateType);
        startActivityForResult(intent, REALTY_LIST_REQUEST_CODE);
    }

    /**
     * Labels keep list order, so a spinner position i maps back to floorCountPairs.get(i).
     */
    protected static String[] intNameMinMaxPairsListToArray(List<IntNameMinMaxPair> floorCountPairs) {
        String[] res = new String[floorCountPairs.size()];
        for (int i = 0; i<floorCountPairs.size(); i++) {
            res[i] = floorCountPairs.get(i).stringValue;
        }
        return res;
    }

    /**
     * Builds 11 entries with values 0 to 10. Value 0 is labelled with the studio string, 10 is
     * labelled "9>", and 1 to 9 show their own digit.
     */
    private static List<IntNamePair> createRoomCountPairs(Context context) {
        List<IntNamePair> res = new ArrayList<>();
        for (int i=0; i<= MAX_ROOM_COUNT; i++) {
            String label = i + "";
            if (i == 0) {
                label = context.getString(R.string.room_studio);
            } else if(i == MAX_ROOM_COUNT) {
                label = (MAX_ROOM_COUNT-1) + ">";
            }
            IntNamePair item = new IntNamePair(i, label);
            res.add(item);
        }
        return res;
    }

    private List<IntNamePair> createSortPairs(Context context) {
        List<IntNamePair> pairs = new ArrayList<>();
        pairs.add(new IntNamePair(0, context.getString(R.string.sortDate)));
        pairs.add(new IntNamePair(1, context.getString(R.string.sortPrice)));
        return pairs;
    }

    private List<IntNamePair> createFloorPairs(Context context) {
        List<IntNamePair> pairs = new ArrayList<>();
        pairs.add(new IntNamePair(0, context.getString(R.string.floorNotFirst)));
        pairs.add(new IntNamePair(1, context.getString(R.string.floorNotLast)));
        pairs.add(new IntNamePair(2, context.getString(R.string.floorNotFirstNotLast)));
        return pairs;
    }

    /**
     * Each entry pairs a label with min and max floor counts. The open-ended last entry, ">25",
     * carries min 25 and max 0.
     */
    private List<IntNameMinMaxPair> createFloorCountPairs() {
        List<IntNameMinMaxPair> floorsCountPairs = new ArrayList<>();
        floorsCountPairs.add(new IntNameMinMaxPair(0, "<5", 0, 5));
        floorsCountPairs.add(new IntNameMinMaxPair(1, "5-8", 5, 8));
        floorsCountPairs.add(new IntNameMinMaxPair(2, "9-12", 9, 12));
        floorsCountPairs.add(new IntNameMinMaxPair(3, "13-16", 13, 16));
        floorsCountPairs.add(new IntNameMinMaxPair(4, "17-25", 17, 25));
        floorsCountPairs.add(new IntNameMinMaxPair(5, ">25", 25, 0));
        return floorsCountPairs;
    }

    /**
     * Entries 1 to 4 have equal min and max. The last entry, "4>", has min 4 and max 0, matching
     * the flat list's open-ended form.
     */
    private List<IntNameMinMaxPair> createCottageFloorCountPairs() {
        List<IntNameMinMaxPair> floorsCountPairs = new ArrayList<>();
        floorsCountPairs.add(new IntNameMinMaxPair(0, "1", 1, 1));
        floorsCountPairs.add(new IntNameMinMaxPair(1, "2", 2, 2));
        floorsCountPairs.add(new IntNameMinMaxPair(2, "3", 3, 3));
        floorsCountPairs.add(new IntNameMinMaxPair(3, "4", 4, 4));
        floorsCountPairs.add(new IntNameMinMaxPair(4, "4>", 4, 0));
        return floorsCountPairs;
    }

    /**
     * Yields the 160 strings "1" through "160". Because the array passed to toArray has exactly
     * the list's size, it is filled and returned.
     */
    protected String[] getDistanceFromCity() {
        ArrayList<String> distance = new ArrayList<>();
        for (int i = 1; i < 161; i++) {
            distance.add(i+"");
        }
        String[] res = new String[distance.size()];
        return distance.toArray(res);
    }

    /**
     * Yields 18 entries: 0, then 20 to 60 in steps of 5, then 70, 80 and 90, then 100, 125, 150
     * and 175. The closing ">200" entry has a null value rather than a number.
     */
    protected List<IntNamePair> createAreasMax() {
        List<IntNamePair> areasMax = new ArrayList<>();
        areasMax.add(new IntNamePair(0, "0"));
        for (int i=20; i<61; i+=5) {
            areasMax.add(new IntNamePair(i, i+""));
        }
        for (int i=70; i<100; i+=10) {
            areasMax.add(new IntNamePair(i, i+""));
        }
        for (int i=100; i<200; i+=25) {
            areasMax.add(new IntNamePair(i, i+""));
        }
        areasMax.add(new IntNamePair(null, ">200"));
        return areasMax;
    }

    /**
     * Has the same steps as the max list, but the last loop includes 200. The result is also 18
     * entries, ending at 200, with no null entry.
     */
    protected List<IntNamePair> createAreasMin() {
        List<IntNamePair> areasMin = new ArrayList<>();
        areasMin.add(new IntNamePair(0, "0"));
        for (int i=20; i<61; i+=5) {
            areasMin.add(new IntNamePair(i, i+""));
        }
        for (int i=70; i<100; i+=10) {
            areasMin.add(new IntNamePair(i, i+""));
        }
        for (int i=100; i<201; i+=25) {
            areasMin.add(new IntNamePair(i, i+""));
        }
        return areasMin;
    }

    /**
     * Scans linearly for an exact name match and takes the first hit. It returns null when nothing
     * matches. It needs mRealtyCities loaded and a non-null cityName, or the loop or equals throws
     * NullPointerException.
     */
    protected String getCityId(String cityName){
        String cityId = null;
        for (RealtyCity realtyCity: mRealtyCities) {
            if (cityName.equals(realtyCity.name)) {
                cityId = realtyCity.id;
                break;
            }
        }
        return cityId;
    }

    /**
     * Returns an empty array until the cities have loaded, so pickers can be built before the
     * loader finishes.
     */
    protected String[] getCitysNames(){
        String[] names = new String[0];
        if (mRealtyCities != null){
            names = extractCityNames(mRealtyCities);
        }
        return names;
    }

    private static String[] extractCityNames(List<RealtyCity> cities) {
        String[] names = new String[cities.size()];
        for (int i=0; i<names.length; i++){
            names[i] = cities.get(i).name;
        }
        return names;
    }

    /**
     * Turns the enum into its position in ESTATE_TYPES and uses that position to index the
     * localized string array. The two must stay aligned in order and length. An unset type gives
     * an empty string, and the lease and deal title methods below follow the same scheme.
     */
    protected String getTitleEstate() {
        String estateName = "";
        if (mRealtyFilter.estateType != null) {
            int num = RealtyEnumNames.getIndex(RealtyEnumNames.ESTATE_TYPES, mRealtyFilter.estateType);
            String[] realtyEstateTypes = RealtyEnumNames.getStringArray(getActivity(), RealtyEnumNames.ESTATE_TYPES);
            estateName = realtyEstateTypes[num];
        }
        return estateName;
    }

    protected String getTitleLeasePeriod() {
        String leasePeriodText = "";
        if (mRealtyFilter.leasePeriod != null) {
            int num = RealtyEnumNames.getIndex(RealtyEnumNames.LEASE_PERIODS, mRealtyFilter.leasePeriod);
            String[] realtyPeriodsTitle = RealtyEnumNames.getStringArray(getActivity(), RealtyEnumNames.LEASE_PERIODS);
            leasePeriodText = realtyPeriodsTitle[num];
        }
        return leasePeriodText;
    }

    protected String getTitleDeal() {
        String dealTypeTitle = "";
        if (mRealtyFilter.dealType != null) {
            int num = RealtyEnumNames.getIndex(RealtyEnumNames.DEAL_TYPES, mRealtyFilter.dealType);
            String[] realtyDealTypes = RealtyEnumNames.getStringArray(getActivity(), RealtyEnumNames.DEAL_TYPES);
            dealTypeTitle = realtyDealTypes[num];
        }
        return dealTypeTitle;
    }

    /**
     * Works only when the host is a FilterRealtyActivity; any other host throws
     * ClassCastException.
     */
    protected void refreshFragment(RealEstateInfo.EstateType estateType) {
        ((FilterRealtyActivity) getActivity()).replaceFragment(estateType, mRealtyCities);
    }

    /**
     * Rebuilds with the current estate type, so only the estate choice is handed to the new
     * fragment.
     */
    protected void clearDealType() {
        refreshFragment(mRealtyFilter.estateType);
    }

    /**
     * Passing null rebuilds the fragment with no estate type selected.
     */
    protected void clearEstateType() {
        refreshFragment(null);
    }


    private class CitiesLoaderCallbacks implements LoaderManager.LoaderCallbacks<OperationResult<List<RealtyCity>>> {

        @Override
        public Loader<OperationResult<List<RealtyCity>>> onCreateLoader(int id, Bundle args) {
            Loader<OperationResult<List<RealtyCity>>> loader = null;
            // Any other id yields a null loader, so only REALTY_CITIES_LOADER_ID is supported.
            if (id == REALTY_CITIES_LOADER_ID) {
                loader = new RealtyCitiesLoader(getActivity(), mRealtyManager);
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<OperationResult<List<RealtyCity>>> loader, OperationResult<List<RealtyCity>> data) {
            handleOnLoadFinished(data);
            // The loader is destroyed once it has delivered a result, so a later attach does not
            // receive the same result again. If mRealtyCities is still null at that point, a fresh
            // load starts.
            getLoaderManager().destroyLoader(REALTY_CITIES_LOADER_ID);
        }

        @Override
        public void onLoaderReset(Loader<OperationResult<List<RealtyCity>>> loader) {

        }
    }

    private void handleOnLoadFinished(OperationResult<List<RealtyCity>> result) {
        // An empty city list is treated the same as a missing one and goes to the error path.
        if ((result.resultObject != null) && (!result.resultObject.isEmpty()) ){
            handleLoaderOk(result);
        } else {
            handleLoaderError(result);
        }
    }

    private void handleLoaderOk(OperationResult<List<RealtyCity>> result) {
        mRealtyCities = result.resultObject;
        onFragmentReady();
    }

    private void handleLoaderError(OperationResult<List<RealtyCity>> result) {
        // The toast and onUnrecoverableError run only when checkAuthErrorFree returns true.
        if (checkAuthErrorFree(result)) {
            int errorMessageId = OperationResult.getStringResourceForClientCode(result.clientCode);
            mToastManager.showToast(errorMessageId, Toast.LENGTH_SHORT);
            onUnrecoverableError();
        }
    }

    /**
     * Holds a spinner label together with its position value and a min and max range. It is used
     * for the floor-count choices.
     */
    protected static class IntNameMinMaxPair {
        public final int intValue;
        public final String stringValue;
        public final int min;
        public final int max;

        public IntNameMinMaxPair(int intValue, String stringValue, int min, int max) {
            this.intValue = intValue;
            this.stringValue = stringValue;
            this.min = min;
            this.max = max;
        }
    }
}
