/*
 * Builds the filter screen for flat listings: a fragment whose rows each open a single-choice
 * dialog and write the picked value into the mRealtyFilter inherited from FilterRealtyFragment.
 * The estate type arrives through the fragment arguments and is copied into the filter in
 * onCreate. onCreateView binds the views and routes every click to onClick, which picks the option
 * source for showDialog. Each choice updates the filter, labels its row and calls refreshScreen,
 * which shows or hides rows based on the current estate and deal types. Submitting parses the two
 * price fields into the filter before submitFilter is called.
 */
package ru.ralvodex.myugra.realty.filter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.entities.RealEstateInfo;
import ru.ralvodex.myugra.entities.RealtyEnumNames;
import ru.ralvodex.myugra.entities.RealtyFilter;
import ru.ralvodex.myugra.realty.RealtyUtils;

/**
 * Single click handler for every row, both clear icons, the photo row and the submit button
 * registered in onCreateView.
 */
public class FilterRealtyFlatFragment extends FilterRealtyFragment implements View.OnClickListener {
    public static final String TAG = FilterRealtyFlatFragment.class.getSimpleName();
    private static final String ARG_ESTATE_TYPE = "estate_type";
    /**
     * Chooser rows: setText gives each its label and setResultText shows the current pick.
     */
    private MyChooseView mEstateTypeView, mFlatTypeView, mAreaFromView, mAreaToView,
            mCityView, mDealTypeView, mFlatTypeMaterialView, mRoomCountView, mSortView,
            mFloorView, mFloorCountView, mLeasePeriodView;
    private EditText mPriceFromView, mPriceToView;
    private CheckBox mIsPhotoView;
    private Button mSubmitView;
    private ImageView mClearEstateView, mClearDealView;
    private RelativeLayout mPhotoRelative;
    /**
     * Preselected index passed to setSingleChoiceItems. Nothing in this class changes it from -1,
     * so every dialog opens with no item checked.
     */
    private int mChoice = -1;

    /**
     * Stores the estate type in the arguments Bundle, which onCreate reads. Building the fragment
     * with the plain constructor leaves getArguments() null, and onCreate would then throw
     * NullPointerException.
     */
    public static FilterRealtyFlatFragment newInstanse(RealEstateInfo.EstateType estateType) {

        FilterRealtyFlatFragment fragment = new FilterRealtyFlatFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_ESTATE_TYPE, estateType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on each creation, so the argument value replaces whatever estate type the filter
        // held.
        mRealtyFilter.estateType = (RealEstateInfo.EstateType) getArguments().getSerializable(ARG_ESTATE_TYPE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching to container, since the fragment framework attaches the
        // returned root itself.
        View root = inflater.inflate(R.layout.realty_filter_flat_fragment, container, false);
        mEstateTypeView = (MyChooseView) root.findViewById(R.id.realtyFilter_estateType);
        mFlatTypeView = (MyChooseView) root.findViewById(R.id.realtyFilter_flatType);
        mDealTypeView = (MyChooseView) root.findViewById(R.id.realtyFilter_dealType);
        mRoomCountView = (MyChooseView) root.findViewById(R.id.realtyFilter_roomCount);
        mFlatTypeMaterialView = (MyChooseView) root.findViewById(R.id.realtyFilter_flatMaterialType);
        mCityView = (MyChooseView) root.findViewById(R.id.realtyFilter_city);
        mLeasePeriodView = (MyChooseView) root.findViewById(R.id.realtyFilter_leasePeriodType);
        mAreaFromView = (MyChooseView) root.findViewById(R.id.realtyFilter_areaFrom);
        mAreaToView = (MyChooseView) root.findViewById(R.id.realtyFilter_areaTo);
        mFloorView = (MyChooseView) root.findViewById(R.id.realtyFilter_floor);
        mFloorCountView = (MyChooseView) root.findViewById(R.id.realtyFilter_floorCount);

        mPriceFromView = (EditText) root.findViewById(R.id.realtyFilter_priceFrom);
        mPriceToView = (EditText) root.findViewById(R.id.realtyFilter_priceTo);
        mSortView = (MyChooseView) root.findViewById(R.id.realtyFilter_sort);
        mIsPhotoView = (CheckBox) root.findViewById(R.id.realtyFilter_isPhoto);

        mClearEstateView = (ImageView) root.findViewById(R.id.realtyFilter_clearEstateTypeBtn);
        mClearDealView = (ImageView) root.findViewById(R.id.realtyFilter_clearDealTypeBtn);

        mPhotoRelative = (RelativeLayout) root.findViewById(R.id.realtyFilter_isPhotoRealty);
        mSubmitView = (Button) root.findViewById(R.id.realtyFilter_submit);

        // All listeners point at this fragment, and onClick tells them apart by view id. A new row
        // therefore needs both a registration here and a branch there.
        mPhotoRelative.setOnClickListener(this);
        mSubmitView.setOnClickListener(this);
        mClearEstateView.setOnClickListener(this);
        mClearDealView.setOnClickListener(this);
        mFlatTypeMaterialView.setOnClickListener(this);
        mSortView.setOnClickListener(this);
        mFloorCountView.setOnClickListener(this);
        mFloorView.setOnClickListener(this);
        mAreaToView.setOnClickListener(this);
        mAreaFromView.setOnClickListener(this);
        mLeasePeriodView.setOnClickListener(this);
        mCityView.setOnClickListener(this);
        mEstateTypeView.setOnClickListener(this);
        mDealTypeView.setOnClickListener(this);
        mFlatTypeView.setOnClickListener(this);
        mRoomCountView.setOnClickListener(this);


        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Labels are set before refreshScreen, which only changes visibility, hints and the lease
        // or flat-type picks. onFragmentReady runs last, once the rows are labelled and shown or
        // hidden.
        mEstateTypeView.setText(getActivity().getString(R.string.estate_type_category));
        mEstateTypeView.setResultText(getTitleEstate());
        mDealTypeView.setText(getActivity().getString(R.string.deal_type));
        mFlatTypeView.setText(getActivity().getString(R.string.object_type));
        mSortView.setText(getActivity().getString(R.string.sort));
        mFlatTypeMaterialView.setText(getActivity().getString(R.string.flat_material));
        mFloorCountView.setText(getActivity().getString(R.string.floor_count));
        mFloorView.setText(getActivity().getString(R.string.floor));
        mAreaFromView.setText(getActivity().getString(R.string.area_from));
        mAreaToView.setText(getActivity().getString(R.string.area_to));
        mCityView.setText(getActivity().getString(R.string.city_choice));
        mRoomCountView.setText(getActivity().getString(R.string.room_count));
        mLeasePeriodView.setText(getActivity().getString(R.string.lease_period));
        refreshScreen();

        onFragmentReady();
    }

    /**
     * invisibleDealView runs first and then the price fields are set to the given visibility, so
     * with VISIBLE the prices end up shown. refreshScreen hides them again right after and reveals
     * them only once a deal type is chosen.
     */
    private void visibleEstate(int visible) {
        {
            invisibleDealView();
            mCityView.setVisibility(visible);
            mAreaFromView.setVisibility(visible);
            mAreaToView.setVisibility(visible);
            mPriceFromView.setVisibility(visible);
            mPriceToView.setVisibility(visible);
            mSortView.setVisibility(visible);
            mPhotoRelative.setVisibility(visible);
        }
    }

    /**
     * Hides the rows that depend on the deal type without clearing their filter values.
     */
    private void invisibleDealView() {
        mLeasePeriodView.setVisibility(View.GONE);
        mFlatTypeView.setVisibility(View.GONE);
        mPriceFromView.setVisibility(View.GONE);
        mPriceToView.setVisibility(View.GONE);
    }

    /**
     * With no estate type, every row listed in visibleEstate plus the deal rows is hidden. With an
     * estate type but no deal type, the general rows show but not prices, lease period or flat
     * type. With LEASE, lease period and rental price hints appear and flat type is dropped. Any
     * other deal type shows flat type with sale price hints and drops lease period.
     */
    private void refreshScreen() {
        if (mRealtyFilter.estateType != null) {
            visibleEstate(View.VISIBLE);
            invisibleDealView();
            if (mRealtyFilter.dealType != null) {
                mPriceFromView.setVisibility(View.VISIBLE);
                mPriceToView.setVisibility(View.VISIBLE);
                switch (mRealtyFilter.dealType) {
                    case LEASE:
                        changeVisibleFlatType(false);
                        mLeasePeriodView.setVisibility(View.VISIBLE);
                        mPriceFromView.setHint(R.string.price_from);
                        mPriceToView.setHint(R.string.price_to);
                        break;
                    default:
                        changeVisibleFlatType(true);
                        // Clearing both the row text and the filter field keeps a lease period
                        // picked earlier from staying in the filter after a switch to a non-lease
                        // deal.
                        mLeasePeriodView.resetResultText();
                        mRealtyFilter.leasePeriod = null;
                        mLeasePeriodView.setVisibility(View.GONE);
                        mPriceFromView.setHint(R.string.priceSale_from);
                        mPriceToView.setHint(R.string.priceSale_to);
                        break;
                }

            }
        } else {
            visibleEstate(View.GONE);
        }
    }

    /**
     * Hiding also clears flatType in the filter, so the hidden row keeps no value there.
     */
    private void changeVisibleFlatType(boolean isVisible) {

        if (isVisible) {
            mFlatTypeView.setVisibility(View.VISIBLE);
        } else {
            mFlatTypeView.resetResultText();
            mRealtyFilter.flatType = null;
            mFlatTypeView.setVisibility(View.GONE);
        }
    }


    /**
     * Exactly one of enums or items is meant to be given. With items null, labels come from the
     * enums and the tapped index selects enums[item].value. Otherwise items are the labels, and
     * the index points into the matching superclass list. viewId picks which filter field the
     * choice writes, so the arguments passed for a view in onClick must match that view's branch
     * here.
     */
    public void showDialog(final RealtyEnumNames.EnumName<?>[] enums, final String[] items, final int viewId) {

        final String[] inputItem;
        final String[] itemNames;

        // inputItem and itemNames always end up as the same array; the city branch reads inputItem
        // to look up the id by the shown name.
        if (items == null) {
            itemNames = inputItem = RealtyEnumNames.getStringArray(getActivity(), enums);
        } else {
            inputItem = items;
            itemNames = inputItem;
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.city_choice_list_item, itemNames);


        dialogBuilder.setSingleChoiceItems(adapter, mChoice, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // The estate-type branch hands off to refreshFragment instead of setting a result
                // text here.
                if (viewId == mEstateTypeView.getId()) {
                    mRealtyFilter.estateType = (RealEstateInfo.EstateType) enums[item].value;
                    refreshFragment(mRealtyFilter.estateType);
                } else if (viewId == mDealTypeView.getId()) {
                    mRealtyFilter.dealType = (RealEstateInfo.DealType) enums[item].value;
                    mDealTypeView.setResultText(getTitleDeal());
                    refreshScreen();

                } else if (viewId == mRoomCountView.getId()) {
                    // The index lookup assumes mRoomCountPairs is in the same order as the labels
                    // built from it in onClick. The area and floor-count branches below rely on
                    // the same match.
                    mRealtyFilter.roomCount = mRoomCountPairs.get(item).intValue;
                    mRoomCountView.setResultText(itemNames[item]);

                } else if (viewId == mLeasePeriodView.getId()) {
                    mRealtyFilter.leasePeriod = (RealEstateInfo.LeasePeriod) enums[item].value;
                    mLeasePeriodView.setResultText(itemNames[item]);

                } else if (viewId == mAreaToView.getId()) {
                    mRealtyFilter.maxEstateArea = mAreasMax.get(item).intValue;
                    mAreaToView.setResultText(itemNames[item]);

                } else if (viewId == mAreaFromView.getId()) {
                    mRealtyFilter.minEstateArea = mAreasMin.get(item).intValue;
                    mAreaFromView.setResultText(itemNames[item]);

                } else if (viewId == mFlatTypeView.getId()) {
                    mRealtyFilter.flatType = (RealEstateInfo.FlatType) enums[item].value;
                    mFlatTypeView.setResultText(itemNames[item]);

                } else if (viewId == mCityView.getId()) {
                    mRealtyFilter.cityId = getCityId(inputItem[item]);
                    mCityView.setResultText(itemNames[item]);

                } else if (viewId == mFloorCountView.getId()) {
                    // One floor-count choice sets both bounds at once, taken from a single min/max
                    // pair.
                    mRealtyFilter.maxFloorCount = mFlatFloorCountPairs.get(item).max;
                    mRealtyFilter.minFloorCount = mFlatFloorCountPairs.get(item).min;
                    mFloorCountView.setResultText(itemNames[item]);

                } else if (viewId == mFloorView.getId()) {
                    // Maps by position into the enum, so the n-th entry of mFlatFloorPairs must
                    // correspond to the n-th FlatFloorType constant. The sort branch relies on the
                    // same match between mSortPairs and Sort.
                    mRealtyFilter.flatFloorType = RealtyFilter.FlatFloorType.values()[item];
                    mFloorView.setResultText(itemNames[item]);

                } else if (viewId == mFlatTypeMaterialView.getId()) {
                    mRealtyFilter.flatMaterial = (RealEstateInfo.FlatMaterial) enums[item].value;
                    mFlatTypeMaterialView.setResultText(itemNames[item]);

                } else if (viewId == mSortView.getId()) {
                    mRealtyFilter.sort = RealtyFilter.Sort.values()[item];
                    mSortView.setResultText(itemNames[item]);

                }
                dialog.dismiss();
                // Runs after every pick so rows shown or hidden by the new value update at once.
                // For the deal type this repeats the call already made in that branch.
                refreshScreen();
            }
        });
        AlertDialog dialog = dialogBuilder.create();
        // The list view is styled after create() and before show().
        dialog.getListView().setBackgroundColor(getResources()
                .getColor(R.color.color06));

        int padding = getResources().getDimensionPixelSize(R.dimen.padding_large);
        dialog.getListView().setPadding(padding, padding, padding, padding);
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // Enum rows pass an enum table and null items, while list rows pass null enums and labels
        // built from a superclass list, matching the two modes showDialog expects.
        int id = v.getId();
        if (id == mEstateTypeView.getId()) {
            showDialog(RealtyEnumNames.ESTATE_TYPES, null, mEstateTypeView.getId());
        } else if (id == mDealTypeView.getId()) {
            showDialog(RealtyEnumNames.DEAL_TYPES, null, mDealTypeView.getId());
        } else if (id == mRoomCountView.getId()) {

            showDialog(null, RealtyUtils.intNamePairsListToArray(mRoomCountPairs), mRoomCountView.getId());

        } else if (id == mCityView.getId()) {
            showDialog(null, getCitysNames(), mCityView.getId());

        } else if (id == mLeasePeriodView.getId()) {
            showDialog(RealtyEnumNames.LEASE_PERIODS, null, mLeasePeriodView.getId());

        } else if (id == mFlatTypeView.getId()) {
            showDialog(RealtyEnumNames.FLAT_TYPES, null, mFlatTypeView.getId());

        } else if (id == mAreaToView.getId()) {
            showDialog(null, RealtyUtils.intNamePairsListToArray(mAreasMax), mAreaToView.getId());

        } else if (id == mAreaFromView.getId()) {
            showDialog(null, RealtyUtils.intNamePairsListToArray(mAreasMin), mAreaFromView.getId());

        } else if (id == mFloorCountView.getId()) {
            showDialog(null, intNameMinMaxPairsListToArray(mFlatFloorCountPairs), mFloorCountView.getId());

        } else if (id == mFloorView.getId()) {
            showDialog(null, RealtyUtils.intNamePairsListToArray(mFlatFloorPairs), mFloorView.getId());

        } else if (id == mFlatTypeMaterialView.getId()) {
            showDialog(RealtyEnumNames.FLAT_MATERIALS, null, mFlatTypeMaterialView.getId());

        } else if (id == mSortView.getId()) {
            showDialog(null, RealtyUtils.intNamePairsListToArray(mSortPairs), mSortView.getId());

        } else if (id == mClearDealView.getId()) {
            clearDealType();

        } else if (id == mClearEstateView.getId()) {
            clearEstateType();
        } else if (id == mSubmitView.getId()) {
            // Both prices are read from the text fields only here, so every submit reparses them
            // and typing needs no separate listener.
            setPriceMax();
            setPriceMin();
            submitFilter();
        } else if (id == R.id.realtyFilter_isPhotoRealty) {
            mIsPhotoView.setChecked(!mIsPhotoView.isChecked());
            mRealtyFilter.hasPhoto = mIsPhotoView.isChecked();
        }
    }

    /**
     * Clearing first means text that fails to parse leaves minPrice null instead of an earlier
     * value. For example, "" and "12a" throw NumberFormatException, as does "3000000000", which
     * exceeds Integer.MAX_VALUE, while "1500000" gives 1500000. The exception is only printed.
     */
    private void setPriceMin() {
        mRealtyFilter.minPrice = null;

        String minStr = mPriceFromView.getText().toString();
        try {
            mRealtyFilter.minPrice = Integer.valueOf(minStr);

        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same parsing rules as setPriceMin, applied to maxPrice: a blank or non-numeric field leaves
     * maxPrice null.
     */
    private void setPriceMax() {
        mRealtyFilter.maxPrice = null;

        String maxStr = mPriceToView.getText().toString();
        try {
            mRealtyFilter.maxPrice = Integer.valueOf(maxStr);

        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }
}
