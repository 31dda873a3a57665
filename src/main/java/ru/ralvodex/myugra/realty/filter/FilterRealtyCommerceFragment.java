/*
 * Fragment that builds a commercial-property filter: it reads the estate type from its arguments
 * into the inherited mRealtyFilter, binds the chooser views, and lets each chooser open a
 * single-choice dialog that writes the picked value into that filter. After every pick,
 * refreshScreen shows or hides the detailed fields depending on whether an estate type is set.
 * Changing the estate type calls refreshFragment instead, and the submit button first parses both
 * price boxes and then calls submitFilter. The host activity creates it through newInstanse and
 * uses TAG as its fragment tag.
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
 * Фрагмент для фильтрации коммерческой недвижимости
 */

public class FilterRealtyCommerceFragment extends FilterRealtyFragment implements View.OnClickListener {
    /**
     * Tag passed with this fragment to the fragment transaction so it can be found by name.
     */
    public static final String TAG = FilterRealtyCommerceFragment.class.getSimpleName();
    /**
     * Bundle key under which newInstanse stores the estate type and onCreate reads it back.
     */
    private static final String ARG_ESTATE_TYPE = "estaty_type";
    private EditText mPriceFromView;
    private EditText mPriceToView;
    private CheckBox mIsPhotoView;
    private ImageView mClearDealView;
    private ImageView mClearEstateView;
    private Button mSubmitView;
    private MyChooseView mSortView;
    private MyChooseView mDealTypeView;
    private MyChooseView mEstateTypeView;
    private MyChooseView mCityView;
    private MyChooseView mLeasePeriodView;
    private MyChooseView mCommerceTypeView;

    private RelativeLayout mPhotoRelative;
    /**
     * Index pre-checked in the choice dialogs; -1 leaves no row checked, and the code never
     * changes it.
     */
    private int mChoice = -1;

    public FilterRealtyCommerceFragment() {
    }

    /**
     * The estate type travels in the argument bundle rather than a field, so it is still there
     * when the system recreates the fragment and onCreate runs again.
     */
    public static FilterRealtyCommerceFragment newInstanse(RealEstateInfo.EstateType estateType) {
        FilterRealtyCommerceFragment fragment = new FilterRealtyCommerceFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_ESTATE_TYPE, estateType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null type stored by the caller stays null here, and the detailed fields then start
        // hidden.
        mRealtyFilter.estateType = (RealEstateInfo.EstateType) getArguments().getSerializable(ARG_ESTATE_TYPE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.realty_filter_commerce_fragment, container, false);
        mEstateTypeView = (MyChooseView) root.findViewById(R.id.realtyFilter_estateType);
        mDealTypeView = (MyChooseView) root.findViewById(R.id.realtyFilter_dealType);
        mLeasePeriodView = (MyChooseView) root.findViewById(R.id.realtyFilter_leasePeriodType);
        mCityView = (MyChooseView) root.findViewById(R.id.realtyFilter_city);
        mCommerceTypeView = (MyChooseView) root.findViewById(R.id.realtyFilter_commerceType);
        mPriceFromView = (EditText) root.findViewById(R.id.realtyFilter_priceFrom);
        mPriceToView = (EditText) root.findViewById(R.id.realtyFilter_priceTo);
        mSortView = (MyChooseView) root.findViewById(R.id.realtyFilter_sort);
        mIsPhotoView = (CheckBox) root.findViewById(R.id.realtyFilter_isPhoto);
        mClearEstateView = (ImageView) root.findViewById(R.id.realtyFilter_clearEstateTypeBtn);
        mPhotoRelative = (RelativeLayout) root.findViewById(R.id.realtyFilter_isPhotoRealty);
        mClearDealView = (ImageView) root.findViewById(R.id.realtyFilter_clearDealTypeBtn);
        mSubmitView = (Button) root.findViewById(R.id.realtyFilter_submit);

        // The fragment itself handles every click and tells the views apart by id in onClick.
        mLeasePeriodView.setOnClickListener(this);
        mPhotoRelative.setOnClickListener(this);
        mSubmitView.setOnClickListener(this);
        mClearEstateView.setOnClickListener(this);
        mSortView.setOnClickListener(this);
        mCommerceTypeView.setOnClickListener(this);
        mCityView.setOnClickListener(this);
        mEstateTypeView.setOnClickListener(this);
        mDealTypeView.setOnClickListener(this);
        mClearDealView.setOnClickListener(this);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mEstateTypeView.setText(getActivity().getString(R.string.estate_type_category));
        // The estate chooser shows its current value from the start; the other choosers only get a
        // result text after a dialog pick.
        mEstateTypeView.setResultText(getTitleEstate());
        mDealTypeView.setText(getActivity().getString(R.string.deal_type));
        mCommerceTypeView.setText(getActivity().getString(R.string.object_type));
        mSortView.setText(getActivity().getString(R.string.sort));
        mCityView.setText(getActivity().getString(R.string.city_choice));
        mLeasePeriodView.setText(getActivity().getString(R.string.lease_period));
        // Visibility and price hints are set before onFragmentReady is signalled to the base
        // class.
        refreshScreen();
        onFragmentReady();
    }

    /**
     * Shows or hides all detail fields at once. When a deal type is set, the price hints follow
     * it: LEASE uses the plain price hints, any other deal type the sale-price hints. With no deal
     * type the hints stay as the layout set them.
     */
    private void visibleEstate(int visible) {
        mCommerceTypeView.setVisibility(visible);
        mCityView.setVisibility(visible);
        mPriceFromView.setVisibility(visible);
        mPriceToView.setVisibility(visible);
        mSortView.setVisibility(visible);
        mPhotoRelative.setVisibility(visible);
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
                    break;
            }
        } else {
            mLeasePeriodView.setVisibility(View.GONE);
        }
    }

    /**
     * With no estate type chosen, only the estate and deal choosers remain, so a filter cannot be
     * detailed before its category is known.
     */
    private void refreshScreen() {
        if (mRealtyFilter.estateType != null) {
            visibleEstate(View.VISIBLE);
        } else {
            visibleEstate(View.GONE);
        }
    }

    /**
     * Either enums or inputItem supplies the rows: when inputItem is null the labels come from the
     * enum names, otherwise the given strings are shown as is. idView picks which filter field the
     * chosen row index is written to.
     */
    public void showDialog(final RealtyEnumNames.EnumName<?>[] enums, final String[] inputItem, final int idView) {
        String[] items;
        if (inputItem == null) {
            items = RealtyEnumNames.getStringArray(getActivity(), enums);
        } else {
            items = inputItem;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.city_choice_list_item, items);
        final String[] ss = items;
        builder.setSingleChoiceItems(adapter, mChoice, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (idView == mEstateTypeView.getId()) {
                    // The row index maps straight into enums, so the dialog rows and the enum
                    // array must stay in the same order.
                    mRealtyFilter.estateType = (RealEstateInfo.EstateType) enums[which].value;
                    // Switching the estate type hands over to refreshFragment, which may show a
                    // different filter screen for the new type.
                    refreshFragment(mRealtyFilter.estateType);
                } else if (idView == mDealTypeView.getId()) {
                    mRealtyFilter.dealType = (RealEstateInfo.DealType) enums[which].value;
                    mDealTypeView.setResultText(getTitleDeal());
                } else if (idView == mCityView.getId()) {
                    // City rows come from inputItem, so this branch needs the names array; enums
                    // is null here.
                    mRealtyFilter.cityId = getCityId(inputItem[which]);
                    mCityView.setResultText(ss[which]);
                } else if (idView == mLeasePeriodView.getId()) {
                    mRealtyFilter.leasePeriod = (RealEstateInfo.LeasePeriod) enums[which].value;
                    mLeasePeriodView.setResultText(ss[which]);
                } else if (idView == mCommerceTypeView.getId()) {
                    mRealtyFilter.commerceType = (RealEstateInfo.CommerceType) enums[which].value;
                    mCommerceTypeView.setResultText(ss[which]);
                } else if (idView == mSortView.getId()) {
                    // The sort row index is used as an ordinal of RealtyFilter.Sort, so mSortPairs
                    // must list its entries in the same order as that enum; for example, row 1
                    // selects Sort.values()[1].
                    mRealtyFilter.sort = RealtyFilter.Sort.values()[which];
                    mSortView.setResultText(ss[which]);
                }
                dialog.dismiss();
                // Re-running refreshScreen updates the visibility and price hints for the value
                // just picked.
                refreshScreen();
            }
        });
        AlertDialog dialog = builder.create();
        // The list is styled after create, once the dialog has been built, and before show.
        dialog.getListView().setBackgroundColor(getResources().getColor(R.color.color06));
        int padding = getResources().getDimensionPixelSize(R.dimen.padding_large);
        dialog.getListView().setPadding(padding, padding, padding, padding);
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        RealtyEnumNames.EnumName<?>[] item;
        if (id == mEstateTypeView.getId()) {
            item = RealtyEnumNames.ESTATE_TYPES;
            showDialog(item, null, mEstateTypeView.getId());
        } else if (id == mDealTypeView.getId()) {
            item = RealtyEnumNames.DEAL_TYPES;
            showDialog(item, null, mDealTypeView.getId());
        } else if (id == mCityView.getId()) {
            showDialog(null, getCitysNames(), mCityView.getId());
        } else if (id == mCommerceTypeView.getId()) {
            item = RealtyEnumNames.COMMERCE_TYPES;
            showDialog(item, null, mCommerceTypeView.getId());
        } else if (id == mSortView.getId()) {
            // Sort labels are taken from mSortPairs as strings and go through the inputItem path
            // of showDialog.
            showDialog(null, RealtyUtils.intNamePairsListToArray(mSortPairs), mSortView.getId());
        } else if (id == mLeasePeriodView.getId()) {
            item = RealtyEnumNames.LEASE_PERIODS;
            showDialog(item, null, mLeasePeriodView.getId());
        } else if (id == mClearEstateView.getId()) {
            clearEstateType();
        } else if (id == mClearDealView.getId()) {
            clearDealType();
        } else if (id == mSubmitView.getId()) {
            // Both prices are read only at submit time, so typing alone never changes the filter.
            setPriceMin();
            setPriceMax();
            submitFilter();
        } else if (id == R.id.realtyFilter_isPhotoRealty) {
            mIsPhotoView.setChecked(!mIsPhotoView.isChecked());
            mRealtyFilter.hasPhoto = mIsPhotoView.isChecked();
        }
    }

    /**
     * The bound is cleared first, so text that Integer.valueOf rejects leaves no lower limit:
     * "1500" gives 1500, while "", "abc" or "99999999999" (beyond int range) throw
     * NumberFormatException and leave minPrice null.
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
     * Works like setPriceMin for the upper bound: an empty or unparsable field leaves maxPrice
     * null.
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
