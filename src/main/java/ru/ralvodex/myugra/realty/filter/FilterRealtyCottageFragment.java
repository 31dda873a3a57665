/*
 * Builds a filter form for cottage listings and writes each choice into the inherited
 * mRealtyFilter object. newInstanse stores the estate type in the arguments, and onCreate copies
 * it into the filter. onCreateView binds the widgets and routes every click to onClick, which
 * opens a single-choice dialog through showDialog or toggles a flag. Each dialog pick updates the
 * filter and the row's result text, then refreshScreen re-applies visibility: most fields stay
 * hidden until an estate type is set. Typed prices are only parsed when submit is pressed, just
 * before submitFilter.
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

public class FilterRealtyCottageFragment extends FilterRealtyFragment implements View.OnClickListener {
    private MyChooseView mEstateTypeView;
    private MyChooseView mDealTypeView;
    private MyChooseView mCityView;
    private MyChooseView mAreaFromView, mAreaToView;
    private MyChooseView mLeasePeriodView;
    private EditText mPriceFromView, mPriceToView;
    private MyChooseView mSortView;
    private CheckBox mIsPhotoView;
    private ImageView mClearEstateView;
    private RelativeLayout mPhotoRelative;
    private Button mSubmitView;
    private MyChooseView mDistanceToCity;
    private MyChooseView mDistanceFromCity;
    private MyChooseView mCottageTypeView;
    /**
     * Passed as the checked index to every dialog and never reassigned, so each dialog opens with
     * no item preselected.
     */
    private int mChoice = -1;
    private ImageView mClearDealView;

    public static final String TAG = FilterRealtyCottageFragment.class.getSimpleName();

    /**
     * Bundle key shared by newInstanse, which writes the estate type, and onCreate, which reads it
     * back.
     */
    private static final String ARG_ESTATE_TYPE = "estaty_type";

    /**
     * Use this rather than the constructor: onCreate calls getArguments() without a null check and
     * casts the stored value.
     */
    public static FilterRealtyCottageFragment newInstanse(RealEstateInfo.EstateType estateType) {
        final FilterRealtyCottageFragment fragment = new FilterRealtyCottageFragment();
        final Bundle args = new Bundle();
        args.putSerializable(ARG_ESTATE_TYPE, estateType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after the superclass onCreate, so the argument's estate type replaces whatever the
        // filter held for that field.
        mRealtyFilter.estateType = (RealEstateInfo.EstateType) getArguments().getSerializable(ARG_ESTATE_TYPE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.realty_filter_cottage_fragment, container, false);

        mEstateTypeView = (MyChooseView) root.findViewById(R.id.realtyFilter_estateType);
        mDealTypeView = (MyChooseView) root.findViewById(R.id.realtyFilter_dealType);
        mCityView = (MyChooseView) root.findViewById(R.id.realtyFilter_city);
        mAreaFromView = (MyChooseView) root.findViewById(R.id.realtyFilter_areaFrom);
        mAreaToView = (MyChooseView) root.findViewById(R.id.realtyFilter_areaTo);
        mLeasePeriodView = (MyChooseView) root.findViewById(R.id.realtyFilter_leasePeriodType);
        mPriceFromView = (EditText) root.findViewById(R.id.realtyFilter_priceFrom);
        mPriceToView = (EditText) root.findViewById(R.id.realtyFilter_priceTo);
        mSortView = (MyChooseView) root.findViewById(R.id.realtyFilter_sort);
        mIsPhotoView = (CheckBox) root.findViewById(R.id.realtyFilter_isPhoto);
        mClearEstateView = (ImageView) root.findViewById(R.id.realtyFilter_clearEstateTypeBtn);
        mPhotoRelative = (RelativeLayout) root.findViewById(R.id.realtyFilter_isPhotoRealty);
        mCottageTypeView = (MyChooseView) root.findViewById(R.id.realtyFilter_cottageType);
        mDistanceFromCity = (MyChooseView) root.findViewById(R.id.realtyFilter_distanceFromCity);
        mDistanceToCity = (MyChooseView) root.findViewById(R.id.realtyFilter_distanceToCity);
        mClearDealView = (ImageView) root.findViewById(R.id.realtyFilter_clearDealTypeBtn);
        mSubmitView = (Button) root.findViewById(R.id.realtyFilter_submit);

        // One listener serves all fourteen clickable views; onClick tells them apart by view id.
        mPhotoRelative.setOnClickListener(this);
        mSubmitView.setOnClickListener(this);
        mDistanceFromCity.setOnClickListener(this);
        mDistanceToCity.setOnClickListener(this);
        mCottageTypeView.setOnClickListener(this);
        mClearEstateView.setOnClickListener(this);
        mSortView.setOnClickListener(this);
        mLeasePeriodView.setOnClickListener(this);
        mAreaToView.setOnClickListener(this);
        mAreaFromView.setOnClickListener(this);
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
        // The estate type row shows its current result at once, because onCreate already filled
        // the filter.
        mEstateTypeView.setResultText(getTitleEstate());
        mDealTypeView.setText(getActivity().getString(R.string.deal_type));
        mDistanceFromCity.setText(getActivity().getString(R.string.distance_from_town));
        mDistanceToCity.setText(getActivity().getString(R.string.distance_to_town));
        mCottageTypeView.setText(getActivity().getString(R.string.object_type));
        mSortView.setText(getActivity().getString(R.string.sort));
        mAreaFromView.setText(getActivity().getString(R.string.areaHome_from));
        mAreaToView.setText(getActivity().getString(R.string.areaHome_to));
        mCityView.setText(getActivity().getString(R.string.city_choice));
        mLeasePeriodView.setText(getActivity().getString(R.string.lease_period));

        // Visibility must be set after the labels and before onFragmentReady, so fields start
        // hidden when no estate type was passed.
        refreshScreen();
        onFragmentReady();
    }

    /**
     * The visible argument applies only to the listed fields; the lease period row depends on the
     * deal type alone.
     */
    private void visibleEstate(int visible) {
        mCottageTypeView.setVisibility(visible);
        mDistanceFromCity.setVisibility(visible);
        mDistanceToCity.setVisibility(visible);
        mCityView.setVisibility(visible);
        mAreaFromView.setVisibility(visible);
        mAreaToView.setVisibility(visible);
        mPriceFromView.setVisibility(visible);
        mPriceToView.setVisibility(visible);
        mSortView.setVisibility(visible);
        mPhotoRelative.setVisibility(visible);

        if (mRealtyFilter.dealType != null)
            switch (mRealtyFilter.dealType) {
                // Only a lease deal shows the lease period row and uses the plain price hints.
                case LEASE:
                    mLeasePeriodView.setVisibility(View.VISIBLE);
                    mPriceFromView.setHint(R.string.price_from);
                    mPriceToView.setHint(R.string.price_to);
                    break;

                default:
                    // Any other deal clears both the shown lease period and the filter value, so a
                    // period chosen under a lease deal is not submitted with a sale.
                    mLeasePeriodView.resetResultText();
                    mRealtyFilter.leasePeriod = null;
                    mLeasePeriodView.setVisibility(View.GONE);
                    mPriceFromView.setHint(R.string.priceSale_from);
                    mPriceToView.setHint(R.string.priceSale_to);
                    break;
            }
        else
            mLeasePeriodView.setVisibility(View.GONE);
    }

    private void refreshScreen() {
        if (mRealtyFilter.estateType != null) visibleEstate(View.VISIBLE);
        else visibleEstate(View.GONE);
    }

    /**
     * Exactly one of enums and inputItem is expected: enum rows pass a null inputItem and have
     * their labels built from enums, while city, area, sort and distance rows pass ready labels
     * and a null enums. The idView argument selects which filter field the picked index is written
     * to.
     */
    public void showDialog(final RealtyEnumNames.EnumName<?>[] enums, final String[] inputItem, final int idView) {
        final String[] items;
        if (inputItem == null) items = RealtyEnumNames.getStringArray(getActivity(), enums);
        else items = inputItem;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.city_choice_list_item, items);
        final String[] names = items;
        dialogBuilder.setSingleChoiceItems(adapter, mChoice, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Each branch maps the picked index to a value, and every non-enum branch indexes
                // only names, inputItem or a pair list, never the null enums array.
                if (idView == mEstateTypeView.getId()) {
                    mRealtyFilter.estateType = (RealEstateInfo.EstateType) enums[which].value;
                    // The estate type pick sets no result text here; it hands the new type to
                    // refreshFragment instead.
                    refreshFragment(mRealtyFilter.estateType);
                } else if (idView == mDealTypeView.getId()) {
                    mRealtyFilter.dealType = (RealEstateInfo.DealType) enums[which].value;
                    mDealTypeView.setResultText(getTitleDeal());
                } else if (idView == mAreaToView.getId()) {
                    // The index points into the same list whose labels were shown, so for example
                    // picking the third label stores mAreasMax.get(2).intValue.
                    mRealtyFilter.maxEstateArea = mAreasMax.get(which).intValue;
                    mAreaToView.setResultText(names[which]);
                } else if (idView == mAreaFromView.getId()) {
                    mRealtyFilter.minEstateArea = mAreasMin.get(which).intValue;
                    mAreaFromView.setResultText(names[which]);
                } else if (idView == mLeasePeriodView.getId()) {
                    mRealtyFilter.leasePeriod = (RealEstateInfo.LeasePeriod) enums[which].value;
                    mLeasePeriodView.setResultText(names[which]);
                } else if (idView == mCityView.getId()) {
                    mRealtyFilter.cityId = getCityId(inputItem[which]);
                    mCityView.setResultText(names[which]);
                } else if (idView == mSortView.getId()) {
                    // Relies on mSortPairs being in the same order as the Sort constants, since
                    // the index is used directly on values().
                    mRealtyFilter.sort = RealtyFilter.Sort.values()[which];
                    mSortView.setResultText(names[which]);
                } else if (idView == mCottageTypeView.getId()) {
                    mRealtyFilter.cottageType = (RealEstateInfo.CottageType) enums[which].value;
                    mCottageTypeView.setResultText(names[which]);
                } else if (idView == mDistanceFromCity.getId()) {
                    // Distance rows store the picked list index itself, not a distance value;
                    // picking the first entry stores 0.
                    mRealtyFilter.minDistanceToCity = which;
                    mDistanceFromCity.setResultText(names[which]);
                } else if (idView == mDistanceToCity.getId()) {
                    mRealtyFilter.maxDistanceFromCity = which;
                    mDistanceToCity.setResultText(names[which]);
                }
                dialog.dismiss();
                // Refreshing after each pick lets a new deal type show or hide the lease period
                // row at once.
                refreshScreen();
            }
        });
        AlertDialog dialog = dialogBuilder.create();
        // The list view is styled after create() and before show(), once the dialog has built its
        // list.
        dialog.getListView().setBackgroundColor(getResources().getColor(R.color.color06));
        int padding = getResources().getDimensionPixelSize(R.dimen.padding_large);
        dialog.getListView().setPadding(padding, padding, padding, padding);
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == mEstateTypeView.getId()) {
            showDialog(RealtyEnumNames.ESTATE_TYPES, null, mEstateTypeView.getId());
        } else if (id == mDealTypeView.getId()) {
            showDialog(RealtyEnumNames.DEAL_TYPES, null, mDealTypeView.getId());
        } else if (id == mCityView.getId()) {
            // City names come in as ready labels, and the click handler later turns the picked
            // name back into an id through getCityId.
            showDialog(null, getCitysNames(), mCityView.getId());
        } else if (id == mAreaToView.getId()) {
            showDialog(null, RealtyUtils.intNamePairsListToArray(mAreasMax), mAreaToView.getId());
        } else if (id == mAreaFromView.getId()) {
            showDialog(null, RealtyUtils.intNamePairsListToArray(mAreasMin), mAreaFromView.getId());
        } else if (id == mSortView.getId()) {
            showDialog(null, RealtyUtils.intNamePairsListToArray(mSortPairs), mSortView.getId());
        } else if (id == mClearEstateView.getId()) {
            clearEstateType();
        } else if (id == mLeasePeriodView.getId()) {
            showDialog(RealtyEnumNames.LEASE_PERIODS, null, mLeasePeriodView.getId());
        } else if (id == mCottageTypeView.getId()) {
            showDialog(RealtyEnumNames.COTTAGE_TYPES, null, mCottageTypeView.getId());
        } else if (id == mDistanceFromCity.getId()) {
            // Both distance rows show the same label array; only the filter field they write to
            // differs.
            showDialog(null, RealtyUtils.distanceFromCityArray(getActivity()), mDistanceFromCity.getId());
        } else if (id == mDistanceToCity.getId()) {
            showDialog(null, RealtyUtils.distanceFromCityArray(getActivity()), mDistanceToCity.getId());
        } else if (id == mClearDealView.getId()) {
            clearDealType();
        } else if (id == mSubmitView.getId()) {
            // Prices are typed text rather than picks, so they are parsed only here, and both must
            // be stored before submitFilter runs.
            setPriceMin();
            setPriceMax();
            submitFilter();
        } else if (id == R.id.realtyFilter_isPhotoRealty) {
            mIsPhotoView.setChecked(!mIsPhotoView.isChecked());
            mRealtyFilter.hasPhoto = mIsPhotoView.isChecked();
        }
    }

    private void setPriceMin() {
        // Clearing first means text that fails to parse leaves no minimum: an empty field or
        // "12abc" throws NumberFormatException and minPrice stays null, while "1500" gives 1500.
        mRealtyFilter.minPrice = null;
        String minStr = mPriceFromView.getText().toString();
        try {
            mRealtyFilter.minPrice = Integer.valueOf(minStr);
        } catch (NumberFormatException e1) {
            e1.printStackTrace();
        }
    }

    private void setPriceMax() {
        // Same rule as setPriceMin: a value too large for an int, such as "99999999999", also
        // throws, so maxPrice stays null.
        mRealtyFilter.maxPrice = null;
        String maxStr = mPriceToView.getText().toString();
        try {
            mRealtyFilter.maxPrice = Integer.valueOf(maxStr);
        } catch (NumberFormatException e1) {
            e1.printStackTrace();
        }
    }
}
