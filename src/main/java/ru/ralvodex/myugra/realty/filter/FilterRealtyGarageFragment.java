/*
 * Builds the filter screen for garage listings, with one button per criterion, two price fields
 * and a has-photo toggle, and writes each choice into the inherited mRealtyFilter. A factory
 * stores the estate type in the arguments, and onCreate copies it into the filter before any view
 * exists. Tapping a chooser opens a single-choice dialog whose click handler works out which field
 * to set from the view id it was given. After every pick, refreshScreen shows or hides the
 * dependent fields. On submit the price text is parsed into the filter before submitFilter runs.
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

public class FilterRealtyGarageFragment extends FilterRealtyFragment implements View.OnClickListener {

    /**
     * Custom chooser rows, each with a label set in onViewCreated and a result text that the
     * dialog handler updates after a pick.
     */
    private MyChooseView mEstateTypeView, mDealTypeView, mCityView, mGarageTypeView,
                         mLeasePeriodView, mSortView, mSecureView;
    private ImageView mClearEstateView, mClearDealView;
    private Button mSubmitView;
    private RelativeLayout mPhotoRelative;
    private CheckBox mIsPhotoView;
    private EditText mPriceFromView, mPriceToView;

    /**
     * Passed as the pre-checked index to every dialog. Because it is private and nothing here
     * assigns it, it stays at -1, so no item is ever shown as already selected.
     */
    private int mChoice = -1;

    /**
     * Bundle key shared by newInstanse, which writes it, and onCreate, which reads it back.
     */
    private static final String ARG_ESTATE_TYPE = "estaty_type";


    /**
     * Puts the type in the fragment arguments rather than a field, because arguments are restored
     * when the system recreates the fragment and a plain field would not be.
     */
    public static FilterRealtyGarageFragment newInstanse(RealEstateInfo.EstateType estateType){

        FilterRealtyGarageFragment fragment = new FilterRealtyGarageFragment ();
        Bundle args = new Bundle();
        args.putSerializable(ARG_ESTATE_TYPE, estateType);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, since mRealtyFilter comes from the parent. The cast assumes
        // the argument was stored by newInstanse, and a fragment built without it will crash here
        // because getArguments() returns null.
        mRealtyFilter.estateType = (RealEstateInfo.EstateType) getArguments().getSerializable(ARG_ESTATE_TYPE);
    }

    public static final String TAG = FilterRealtyGarageFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.realty_filter_garage_fragment, container, false);

        mEstateTypeView = (MyChooseView) root.findViewById(R.id.realtyFilter_estateType);
        mDealTypeView = (MyChooseView) root.findViewById(R.id.realtyFilter_dealType);
        mLeasePeriodView = (MyChooseView) root.findViewById(R.id.realtyFilter_leasePeriodType);
        mCityView = (MyChooseView) root.findViewById(R.id.realtyFilter_city);
        mGarageTypeView = (MyChooseView) root.findViewById(R.id.realtyFilter_garageType);
        mSecureView = (MyChooseView)root.findViewById(R.id.realtyFilter_secure);
        mPriceFromView = (EditText)root.findViewById(R.id.realtyFilter_priceFrom);
        mPriceToView = (EditText)root.findViewById(R.id.realtyFilter_priceTo);
        mSortView = (MyChooseView)root.findViewById(R.id.realtyFilter_sort);
        mIsPhotoView = (CheckBox)root.findViewById(R.id.realtyFilter_isPhoto);
        
        mClearEstateView = (ImageView)root.findViewById(R.id.realtyFilter_clearEstateTypeBtn);
        mPhotoRelative = (RelativeLayout)root.findViewById(R.id.realtyFilter_isPhotoRealty);

        mClearDealView = (ImageView)root.findViewById(R.id.realtyFilter_clearDealTypeBtn);
        mSubmitView = (Button) root.findViewById(R.id.realtyFilter_submit);

        // Every clickable view routes to this fragment's onClick, which tells them apart by view
        // id.
        mLeasePeriodView.setOnClickListener(this);
        mPhotoRelative.setOnClickListener(this);
        mSubmitView.setOnClickListener(this);
        mSecureView.setOnClickListener(this);
        mClearEstateView.setOnClickListener(this);
        mSortView.setOnClickListener(this);
        mGarageTypeView.setOnClickListener(this);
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
        // The estate type is already known from the arguments, so its title is shown at once
        // instead of waiting for a dialog pick.
        mEstateTypeView.setResultText(getTitleEstate());

        mDealTypeView.setText(getActivity().getString(R.string.deal_type));
        mGarageTypeView.setText(getActivity().getString(R.string.object_type));
        mSecureView.setText(getActivity().getString(R.string.security));
        mSortView.setText(getActivity().getString(R.string.sort));

        mCityView.setText(getActivity().getString(R.string.city_choice));
        mLeasePeriodView.setText(getActivity().getString(R.string.lease_period));

        // Applies the initial visibility before onFragmentReady runs, so the layout matches the
        // estate type that came in the arguments.
        refreshScreen();
        onFragmentReady();
    }


    /**
     * Shows or hides the garage-specific inputs as one group, then picks the price hints from the
     * deal type. LEASE uses the plain price hints and every other deal type uses the sale hints.
     * With no deal type the hints keep whatever they had before. The lease period row is set to
     * GONE in every branch.
     */
    private void visibleEstate(int visible) {

        mGarageTypeView.setVisibility(visible);
        mSecureView.setVisibility(visible);
        mCityView.setVisibility(visible);

        mPriceFromView.setVisibility(visible);
        mPriceToView.setVisibility(visible);

        mSortView.setVisibility(visible);

        mPhotoRelative.setVisibility(visible);


        if (mRealtyFilter.dealType != null ) {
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
        }else {
            mLeasePeriodView.setVisibility(View.GONE);
        }

    }

    /**
     * The dependent inputs appear only once an estate type is set. For example, a null estateType
     * hides the garage type, security, city, price, sort and photo rows.
     */
    private void refreshScreen(){
        if (mRealtyFilter.estateType != null) {
            visibleEstate(View.VISIBLE);
        }else {
            visibleEstate(View.GONE);
        }
    }


    /**
     * Either enums or inputItem supplies the labels. When inputItem is null, the labels come from
     * enums, and the handler maps the index back through enums[which].value. The city and sort
     * lists pass raw strings with null enums, so their branches must never touch enums. idView
     * picks which filter field the clicked index updates.
     */
    public void showDialog(final RealtyEnumNames.EnumName<?>[] enums, String[] inputItem,  final int idView) {
        final String[] items;

        if (inputItem == null) {
            items = RealtyEnumNames.getStringArray(getActivity(), enums);
        } else {
            items = inputItem;
        }
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                getActivity(),
                R.layout.city_choice_list_item,
                items);
        final String[] itemNames = items;

        dialogBuilder.setSingleChoiceItems(adapter, mChoice,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (idView == mEstateTypeView.getId()) {
                            mRealtyFilter.estateType = (RealEstateInfo.EstateType) enums[which].value;
                            refreshFragment(mRealtyFilter.estateType);
                        } else if (idView == mDealTypeView.getId()) {
                            mRealtyFilter.dealType = (RealEstateInfo.DealType) enums[which].value;
                            mDealTypeView.setResultText(getTitleDeal());
                        } else if (idView == mCityView.getId()) {
                            // The city is looked up by its displayed name, so inputItem has to
                            // hold exactly the names getCityId understands.
                            mRealtyFilter.cityId = getCityId(inputItem[which]);
                            mCityView.setResultText(itemNames[which]);
                        } else if (idView == mSortView.getId()) {
                            // The index goes straight into Sort.values(), so the sort labels have
                            // to be listed in the same order as the Sort constants. For example,
                            // the third label maps to the third constant.
                            mRealtyFilter.sort = RealtyFilter.Sort.values()[which];
                            mSortView.setResultText(itemNames[which]);
                        } else if (idView == mLeasePeriodView.getId()) {
                            mRealtyFilter.leasePeriod = (RealEstateInfo.LeasePeriod) enums[which].value;
                            mLeasePeriodView.setResultText(itemNames[which]);
                        } else if(idView == mGarageTypeView.getId()) {
                            mRealtyFilter.garageType = (RealEstateInfo.GarageType) enums[which].value;
                            mGarageTypeView.setResultText(itemNames[which]);
                        } else if(idView == mSecureView.getId()) {
                            // first item means "secured"
                            if (which == 0) mRealtyFilter.secured = true;
                            else mRealtyFilter.secured = false;
                            mSecureView.setResultText(itemNames[which]);
                        }
                        dialog.dismiss();
                        // Re-runs visibility and hint logic after each pick. For example, choosing
                        // the LEASE deal type switches both price hints to the lease strings.
                        refreshScreen();
                    }
                });
        AlertDialog dialog = dialogBuilder.create();
        // The list view is styled after create() and before show(), so the colour and padding are
        // in place when the dialog first draws.
        dialog.getListView().setBackgroundColor(getResources().getColor(R.color.color06));
        int padding = getResources().getDimensionPixelSize(R.dimen.padding_large);
        dialog.getListView().setPadding(padding, padding, padding, padding);
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == mEstateTypeView.getId() ) {
            showDialog(RealtyEnumNames.ESTATE_TYPES, null, mEstateTypeView.getId());
        }else if (id == mDealTypeView.getId()) {
            showDialog(RealtyEnumNames.DEAL_TYPES, null, mDealTypeView.getId());
        }else if (id == mCityView.getId()) {
            showDialog(null, getCitysNames(), mCityView.getId());
        } else if (id == mGarageTypeView.getId()) {
            showDialog(RealtyEnumNames.GARAGE_TYPES, null, mGarageTypeView.getId());
        } else if (id == mLeasePeriodView.getId()) {
            showDialog(RealtyEnumNames.LEASE_PERIODS, null, mLeasePeriodView.getId());
        }else if (id == mSortView.getId()) {
            showDialog(null, RealtyUtils.intNamePairsListToArray(mSortPairs), mSortView.getId());
        }else if (id == mClearEstateView.getId()) {
            clearEstateType();
        }else if (id == mSecureView.getId()) {
            // Built in the order that the security branch of the dialog handler expects.
            showDialog(null, new String[]{"Да", "Нет"}, mSecureView.getId());
        }else if (id == mClearDealView.getId()) {
            clearDealType();
        }else if (id ==  mSubmitView.getId()) {
            // Both prices are parsed from the current text before submitFilter, so the submitted
            // filter reflects what is typed at that moment.
            setPriceMax();
            setPriceMin();
            submitFilter();
        }else if (id ==  R.id.realtyFilter_isPhotoRealty) {
            mIsPhotoView.setChecked(!mIsPhotoView.isChecked());
            mRealtyFilter.hasPhoto = mIsPhotoView.isChecked();
        }
    }


    private void setPriceMin() {
        // Reset to null first, so text that fails to parse leaves no stale value behind. For
        // example, "" or "12a" gives null and "1500" gives 1500. "99999999999" is beyond the int
        // range, so valueOf throws and the value stays null.
        mRealtyFilter.minPrice = null;
        String minStr = mPriceFromView.getText().toString();
        try {
            mRealtyFilter.minPrice = Integer.valueOf(minStr);
        }catch(NumberFormatException e) {
            e.printStackTrace();
        }
    }

    private void setPriceMax() {
        // Same reset-then-parse rule as setPriceMin. An empty "to" field means no upper bound,
        // because maxPrice stays null.
        mRealtyFilter.maxPrice = null;
        String maxStr = mPriceToView.getText().toString();
        try {
            mRealtyFilter.maxPrice = Integer.valueOf(maxStr);
        }catch(NumberFormatException e) {
            e.printStackTrace();
        }
    }
}
