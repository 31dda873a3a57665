/*
 * Builds a realty filter form in which each picker row opens a single-choice dialog, writes the
 * picked value into the inherited mRealtyFilter and shows the picked label, while the two price
 * boxes are read only when submit is pressed. The estate type comes in through the fragment
 * arguments and is copied into the filter in onCreate, before any view exists. onCreateView finds
 * the views and routes every click to this fragment's onClick, and onViewCreated labels the
 * pickers. refreshScreen then shows or hides the detail fields depending on whether an estate type
 * is set, and each dialog pick calls it again.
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
 * Serves as the click listener for all of its own picker rows and buttons, so one onClick
 * dispatches on the view id.
 */
public class FilterRealtySteadFragment extends FilterRealtyFragment implements View.OnClickListener {
    public static final String TAG = FilterRealtySteadFragment.class.getSimpleName();
    /**
     * Key under which newInstanse stores the estate type and onCreate reads it back.
     */
    private static final String ARG_ESTATE_TYPE = "estaty_type";

    private MyChooseView mEstateTypeView;
    private MyChooseView mDealTypeView;
    private Button mSubmitView;
    private CheckBox mIsPhotoView;
    private MyChooseView mCityView;
    private MyChooseView mAreaFromView;
    private EditText mPriceFromView;
    private MyChooseView mSortView;
    private MyChooseView mAreaToView;
    private EditText mPriceToView;
    private RelativeLayout mPhotoRelative;
    private ImageView mClearDealView;
    private ImageView mClearEstateView;
    private MyChooseView mSteadTypeView;
    private MyChooseView mDistanceFromCity;
    private MyChooseView mDistanceToCity;
    private MyChooseView mLeasePeriodView;

    /**
     * Checked index passed to every dialog; nothing in this class changes it, so it stays -1 and
     * each list opens with no row checked.
     */
    private int mChoice = -1;


    /**
     * Use this factory rather than the bare constructor, because onCreate reads the estate type
     * from the arguments set here and getArguments() would otherwise be null, throwing
     * NullPointerException.
     */
    public static FilterRealtySteadFragment newInstanse(RealEstateInfo.EstateType estateType) {
        FilterRealtySteadFragment fragment = new FilterRealtySteadFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_ESTATE_TYPE, estateType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast holds because newInstanse stored an EstateType; a null estate type passed there
        // leaves the filter without one, so refreshScreen hides the detail fields.
        mRealtyFilter.estateType = (RealEstateInfo.EstateType) getArguments().getSerializable(ARG_ESTATE_TYPE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.realty_filter_stead_fragment, container, false);
        // сначала находим все views
        mEstateTypeView = (MyChooseView) root.findViewById(R.id.realtyFilter_estateType);
        mDealTypeView = (MyChooseView) root.findViewById(R.id.realtyFilter_dealType);
        mCityView = (MyChooseView) root.findViewById(R.id.realtyFilter_city);
        mAreaFromView = (MyChooseView) root.findViewById(R.id.realtyFilter_areaFrom);
        mAreaToView = (MyChooseView) root.findViewById(R.id.realtyFilter_areaTo);
        mSteadTypeView = (MyChooseView) root.findViewById(R.id.realtyFilter_steadType);
        mPriceFromView = (EditText) root.findViewById(R.id.realtyFilter_priceFrom);
        mPriceToView = (EditText) root.findViewById(R.id.realtyFilter_priceTo);
        mSortView = (MyChooseView) root.findViewById(R.id.realtyFilter_sort);
        mIsPhotoView = (CheckBox) root.findViewById(R.id.realtyFilter_isPhoto);
        mClearEstateView = (ImageView) root.findViewById(R.id.realtyFilter_clearEstateTypeBtn);
        mPhotoRelative = (RelativeLayout) root.findViewById(R.id.realtyFilter_isPhotoRealty);
        mClearDealView = (ImageView) root.findViewById(R.id.realtyFilter_clearDealTypeBtn);
        mSubmitView = (Button) root.findViewById(R.id.realtyFilter_submit);
        mDistanceFromCity = (MyChooseView) root.findViewById(R.id.realtyFilter_distanceFromCity);
        mDistanceToCity = (MyChooseView) root.findViewById(R.id.realtyFilter_distanceToCity);
        mLeasePeriodView = (MyChooseView) root.findViewById(R.id.realtyFilter_leasePeriodType);

        // устанавливаем листенеры
        mDistanceFromCity.setOnClickListener(this);
        // The views must be found first, since findViewById returns null for an id missing from
        // the layout and the call here would then throw.
        mDistanceToCity.setOnClickListener(this);
        mPhotoRelative.setOnClickListener(this);
        mSubmitView.setOnClickListener(this);
        mClearEstateView.setOnClickListener(this);
        mSortView.setOnClickListener(this);
        mSteadTypeView.setOnClickListener(this);
        mAreaToView.setOnClickListener(this);
        mAreaFromView.setOnClickListener(this);
        mCityView.setOnClickListener(this);
        mEstateTypeView.setOnClickListener(this);
        mDealTypeView.setOnClickListener(this);
        mClearDealView.setOnClickListener(this);
        mLeasePeriodView.setOnClickListener(this);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each setText hides the result line and turns the title into a hint, so the estate result
        // must be set after it; swapping these two calls would hide the chosen estate type again.
        mEstateTypeView.setText(getActivity().getString(R.string.estate_type_category));
        mEstateTypeView.setResultText(getTitleEstate());
        mDealTypeView.setText(getActivity().getString(R.string.deal_type));
        mDistanceFromCity.setText(getActivity().getString(R.string.distance_from_town));
        mDistanceToCity.setText(getActivity().getString(R.string.distance_to_town));
        mSteadTypeView.setText(getActivity().getString(R.string.stead_type));
        mSortView.setText(getActivity().getString(R.string.sort));
        mAreaFromView.setText(getActivity().getString(R.string.area_from));
        mAreaToView.setText(getActivity().getString(R.string.area_to));
        mCityView.setText(getActivity().getString(R.string.city_choice));
        mLeasePeriodView.setText(getActivity().getString(R.string.lease_period));
        // refreshScreen needs the views found in onCreateView, so it cannot run any earlier, for
        // example in onCreate.
        refreshScreen();
        onFragmentReady();
    }

    /**
     * Takes View.VISIBLE or View.GONE and applies it to every detail field; the estate and deal
     * pickers are not touched here, so they stay visible either way.
     */
    private void visibleEstate(int visible) {
        mSteadTypeView.setVisibility(visible);

        mCityView.setVisibility(visible);
        mAreaFromView.setVisibility(visible);
        mAreaToView.setVisibility(visible);
        mPriceFromView.setVisibility(visible);
        mPriceToView.setVisibility(visible);
        mSortView.setVisibility(visible);
        mPhotoRelative.setVisibility(visible);
        mDistanceFromCity.setVisibility(visible);
        mDistanceToCity.setVisibility(visible);




        // The lease period row is hidden on every branch below; the deal type only picks the price
        // hints, LEASE using price_from/price_to and any other deal the priceSale strings. With no
        // deal type the hints are left unchanged.
        if (mRealtyFilter.dealType != null) {
            switch (mRealtyFilter.dealType) {
                case LEASE:
                    mLeasePeriodView.setVisibility(View.GONE);
                    mPriceFromView.setHint(R.string.price_from);
                    mPriceToView.setHint(R.string.price_to);
                    break;
                default:
                    mLeasePeriodView.setVisibility(View.GONE);
                    mPriceFromView.setHint(R.string.priceSale_from);
                    mPriceToView.setHint(R.string.priceSale_to);
            }
        } else {
            mLeasePeriodView.setVisibility(View.GONE);
        }
    }


    /**
     * Runs after the first layout and after each dialog pick, so picking an estate type in a
     * dialog immediately shows the detail fields.
     */
    private void refreshScreen() {
        if (mRealtyFilter.estateType != null) {
            visibleEstate(View.VISIBLE);
        } else {
            visibleEstate(View.GONE);
        }
    }

    /**
     * Labels come from enums turned into localized strings when inputItem is null, otherwise from
     * inputItem as given. The listener later reads enums[which] for the estate, deal, lease and
     * stead rows and inputItem[which] for the city row, so callers must pass the matching array
     * non-null; idView tells which filter field to write.
     */
    public void showDialog(final RealtyEnumNames.EnumName<?>[] enums, final String[] inputItem, final int idView) {
        String[] items;
        if (inputItem == null) {
            items = RealtyEnumNames.getStringArray(getActivity(), enums);
        } else {
            items = inputItem;
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.city_choice_list_item, items);
        // Final copy so the anonymous listener can read the shown labels.
        final String[] ss = items;
        dialogBuilder.setSingleChoiceItems(adapter, mChoice, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (idView == mEstateTypeView.getId()) {
                    // refreshFragment receives the new estate type; the estate row's own result
                    // label is not set here.
                    mRealtyFilter.estateType = (RealEstateInfo.EstateType) enums[which].value;
                    refreshFragment(mRealtyFilter.estateType);
                } else if (idView == mDealTypeView.getId()) {
                    mRealtyFilter.dealType = (RealEstateInfo.DealType) enums[which].value;
                    mDealTypeView.setResultText(getTitleDeal());
                } else if (idView == mAreaToView.getId()) {
                    // which indexes mAreasMax directly because onClick built the shown list from
                    // that same list, so row 2 in the dialog is the third pair's intValue; the two
                    // must keep the same order.
                    mRealtyFilter.maxEstateArea = mAreasMax.get(which).intValue;
                    mAreaToView.setResultText(ss[which]);
                } else if (idView == mAreaFromView.getId()) {
                    mRealtyFilter.minEstateArea = mAreasMin.get(which).intValue;
                    mAreaFromView.setResultText(ss[which]);
                } else if (idView == mLeasePeriodView.getId()) {
                    mRealtyFilter.leasePeriod = (RealEstateInfo.LeasePeriod) enums[which].value;
                    mLeasePeriodView.setResultText(ss[which]);
                } else if (idView == mCityView.getId()) {
                    // The city is looked up by its shown name, not by its position.
                    mRealtyFilter.cityId = getCityId(inputItem[which]);
                    mCityView.setResultText(ss[which]);
                } else if (idView == mSteadTypeView.getId()) {
                    mRealtyFilter.steadType = (RealEstateInfo.SteadType) enums[which].value;
                    mSteadTypeView.setResultText(ss[which]);
                } else if (idView == mSortView.getId()) {
                    // Relies on mSortPairs listing its labels in the same order as the Sort
                    // constants; picking row 0 sets Sort.values()[0].
                    mRealtyFilter.sort = RealtyFilter.Sort.values()[which];
                    mSortView.setResultText(ss[which]);
                } else if (idView == mDistanceFromCity.getId()) {
                    // Stores the row index itself, not a distance: picking the third entry sets
                    // minDistanceToCity to 2. The "to" row below writes maxDistanceFromCity the
                    // same way.
                    mRealtyFilter.minDistanceToCity = which;
                    mDistanceFromCity.setResultText(ss[which]);
                } else if (idView == mDistanceToCity.getId()) {
                    mRealtyFilter.maxDistanceFromCity = which;
                    mDistanceToCity.setResultText(ss[which]);
                }
                // Dismissed by hand because picking from a single-choice list does not close the
                // dialog on its own; refreshScreen then reapplies visibility and price hints for
                // the new deal or estate type.
                dialog.dismiss();
                refreshScreen();
            }
        });
        // The list view is styled between create() and show(), once create() has built it from the
        // builder.
        AlertDialog dialog = dialogBuilder.create();
        dialog.getListView().setBackgroundColor(getResources().getColor(R.color.color06));
        int padding = getResources().getDimensionPixelSize(R.dimen.padding_large);
        dialog.getListView().setPadding(padding, padding, padding, padding);
        dialog.show();
    }


    @Override
    public void onClick(View v) {
        // Picker rows open a dialog fed either by an enum table or by a prepared string array; the
        // two distance rows share the same label array and differ only in the field they write.
        int id = v.getId();
        if (id == mEstateTypeView.getId()) {
            showDialog(RealtyEnumNames.ESTATE_TYPES, null, mEstateTypeView.getId());
        } else if (id == mDealTypeView.getId()) {
            showDialog(RealtyEnumNames.DEAL_TYPES, null, mDealTypeView.getId());
        } else if (id == mCityView.getId()) {
            showDialog(null, getCitysNames(), mCityView.getId());
        } else if (id == mAreaToView.getId()) {
            showDialog(null, RealtyUtils.intNamePairsListToArray(mAreasMax), mAreaToView.getId());
        } else if (id == mAreaFromView.getId()) {
            showDialog(null, RealtyUtils.intNamePairsListToArray(mAreasMin), mAreaFromView.getId());
        } else if (id == mSteadTypeView.getId()) {
            showDialog(RealtyEnumNames.STEAD_TYPES, null, mSteadTypeView.getId());
        } else if (id == mLeasePeriodView.getId()) {
            showDialog(RealtyEnumNames.LEASE_PERIODS, null, mLeasePeriodView.getId());
        } else if (id == mSortView.getId()) {
            showDialog(null, RealtyUtils.intNamePairsListToArray(mSortPairs), mSortView.getId());
        } else if (id == mDistanceFromCity.getId()) {
            showDialog(null, RealtyUtils.distanceFromCityArray(getActivity()), mDistanceFromCity.getId());
        } else if (id == mDistanceToCity.getId()) {
            showDialog(null, RealtyUtils.distanceFromCityArray(getActivity()), mDistanceToCity.getId());
        } else if (id == mClearEstateView.getId()) {
            clearEstateType();
        } else if (id == mClearDealView.getId()) {
            clearDealType();
        } else if (id == mSubmitView.getId()) {
            // Prices are parsed only here, right before submitFilter, so text typed into the boxes
            // has no effect on the filter until submit.
            setPriceMax();
            setPriceMin();
            submitFilter();
        } else if (id == R.id.realtyFilter_isPhotoRealty) {
            mIsPhotoView.setChecked(!mIsPhotoView.isChecked());
            mRealtyFilter.hasPhoto = mIsPhotoView.isChecked();
        }
    }

    /**
     * Null first so that any text Integer.valueOf rejects leaves no minimum: "1500" gives 1500,
     * while "", "12a" or "3000000000" (beyond int range) throw NumberFormatException and keep
     * null.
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
     * Same rule as setPriceMin for the upper bound; an empty box means no maximum.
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
