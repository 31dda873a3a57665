/*
 * Drives an abstract form for creating or editing a real-estate listing: it picks the fields that
 * match the chosen estate and deal types, collects photos from the gallery or camera as local
 * URIs, checks the input and hands a filled RealEstateInfo to a subclass through onSaveInfo.
 * Selecting an estate type or deal type calls applyEstateTypeAndDealType, which shows the matching
 * field groups and wipes all typed input. Saving runs extractRealty, whose extract helpers share
 * one ValidationResult and mark each missing compulsory field. Subclasses choose, through
 * getOperations, which realty-manager operations drive progress and the result toasts.
 */
package ru.ralvodex.myugra.realty.form;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.ralvodex.myugra.IManagerFactory;
import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.base.BaseFragment;
import ru.ralvodex.myugra.base.form.PhotoGridAdapter;
import ru.ralvodex.myugra.base.ui.MimicSpinner;
import ru.ralvodex.myugra.base.ui.ScrollViewWithListener;
import ru.ralvodex.myugra.entities.ClientCodes;
import ru.ralvodex.myugra.entities.ImageDescriptor;
import ru.ralvodex.myugra.entities.OperationResult;
import ru.ralvodex.myugra.entities.RealEstateInfo;
import ru.ralvodex.myugra.entities.RealEstateInfo.DealType;
import ru.ralvodex.myugra.entities.RealEstateInfo.EstateType;
import ru.ralvodex.myugra.entities.RealEstateInfo.GarageType;
import ru.ralvodex.myugra.entities.RealEstateInfo.LeasePeriod;
import ru.ralvodex.myugra.entities.RealtyCity;
import ru.ralvodex.myugra.entities.RealtyEnumNames;
import ru.ralvodex.myugra.entities.ServerCodes;
import ru.ralvodex.myugra.entities.TakeImageDescriptor;
import ru.ralvodex.myugra.image.IImageManager;
import ru.ralvodex.myugra.profile.IUserInfoManager;
import ru.ralvodex.myugra.realty.IRealtyManager;
import ru.ralvodex.myugra.widget.ExpandableHeightGridView;

import static ru.ralvodex.myugra.entities.RealtyEnumNames.CAR_PLACE_TYPES;
import static ru.ralvodex.myugra.entities.RealtyEnumNames.COMMERCE_TYPES;
import static ru.ralvodex.myugra.entities.RealtyEnumNames.COTTAGE_MATERIALS;
import static ru.ralvodex.myugra.entities.RealtyEnumNames.COTTAGE_TYPES;
import static ru.ralvodex.myugra.entities.RealtyEnumNames.DEAL_TYPES;
import static ru.ralvodex.myugra.entities.RealtyEnumNames.ESTATE_TYPES;
import static ru.ralvodex.myugra.entities.RealtyEnumNames.FLAT_MATERIALS;
import static ru.ralvodex.myugra.entities.RealtyEnumNames.FLAT_TYPES;
import static ru.ralvodex.myugra.entities.RealtyEnumNames.GARAGE_MATERIALS;
import static ru.ralvodex.myugra.entities.RealtyEnumNames.GARAGE_TYPES;
import static ru.ralvodex.myugra.entities.RealtyEnumNames.LEASE_PERIODS;
import static ru.ralvodex.myugra.entities.RealtyEnumNames.STEAD_TYPES;
import static ru.ralvodex.myugra.entities.RealtyEnumNames.getStringArray;

/**
 * Subclasses supply saving, deletion, the set of watched operation codes and their success
 * messages. The base class owns every view, the spinner choice lists and the rules for which
 * fields are shown and required.
 */
public abstract class FormRealtyFragment extends BaseFragment
        implements IRealtyManager.OnOperationListener, IImageManager.OnLoadListener,
        MimicSpinner.OnItemSelectListener, View.OnClickListener, AdapterView.OnItemClickListener,
        PhotoGridAdapter.ImageSource {

    /**
     * Request codes passed to startActivityForResult; onActivityResult uses them to tell a gallery
     * pick from a camera shot.
     */
    private static final int PICK_IMAGE_URI_REQUEST_CODE = 1;
    private static final int MAKE_PHOTO_URI_REQUEST_CODE = 2;

    /**
     * MAX_PHOTO goes to the photo adapter. The other limits set the ranges of the numeric spinner
     * lists built by the create*Pairs methods below.
     */
    private static final int MAX_PHOTO = 20;
    private static final int MIN_FLOOR = 1;
    private static final int MAX_FLAT_FLOOR = 99;
    private static final int MAX_COTTAGE_FLOOR = 4;
    private static final int MAX_ROOM_COUNT = 10;
    private static final int MAX_DISTANCE_TO_TOWN = 160;

    /**
     * Maps each estate type to the view ids shown only while that type and some deal type are both
     * selected. applyEstateTypeAndDealType hides the ids of every other type, so a new type needs
     * an entry here for its fields to appear at all.
     */
    private static final Map<RealEstateInfo.EstateType, int[]> sVisibleViewsByEstateType
            = new HashMap<>();

    static {
        sVisibleViewsByEstateType.put(RealEstateInfo.EstateType.FLAT,
                new int[]{R.id.flat_fields_container});
        sVisibleViewsByEstateType.put(RealEstateInfo.EstateType.COTTAGE,
                new int[]{R.id.cottage_fields_container, R.id.cottage_land_area_edit_text});
        sVisibleViewsByEstateType.put(RealEstateInfo.EstateType.STEAD,
                new int[]{R.id.stead_fields_container});
        sVisibleViewsByEstateType.put(RealEstateInfo.EstateType.GARAGE,
                new int[]{R.id.garage_fields_container, R.id.garage_secure_spinner});
        sVisibleViewsByEstateType.put(RealEstateInfo.EstateType.COMMERCE,
                new int[]{R.id.commerce_fields_container, R.id.commerce_title_edit_text});
    }

    /**
     * Obtained from the application in onAttach and kept until detach; the realty listener is
     * registered for the same span.
     */
    protected IRealtyManager mRealtyManager;
    protected IImageManager mImageManager;
    private IUserInfoManager mUserInfoManager;
    /**
     * Stays null until a subclass assigns it. Its index order must match the city spinner items,
     * because extractStringValue looks a city up by the spinner's choice index.
     */
    protected List<RealtyCity> mRealtyCities;

    protected TextView mApplicationActiveTextView;
    protected TextView mAdminCommentTextView;
    protected ViewGroup mPhotosGridContainer;
    private ExpandableHeightGridView mPhotosGridView;
    protected PhotoGridAdapter mPhotoGridAdapter;
    private Button mAddPhotoButton;
    protected ImageView mClearEstateTypeButton, mClearDealTypeButton;
    protected MimicSpinner mEstateTypeSpinner, mDealTypeSpinner;
    protected Button mSaveRealtyButton;
    protected Button mDeleteRealtyButton;

    /**
     * Every spinner and text field that applyEstateTypeAndDealType resets. The estate type, deal
     * type and phone views are not in these lists, so they keep their values when the type
     * changes.
     */
    protected List<MimicSpinner> mMimicSpinners;
    protected MimicSpinner mFlatRoomCountSpinner;
    protected MimicSpinner mFlatLeasePeriodSpinner;
    protected MimicSpinner mFlatTypeSpinner;
    protected MimicSpinner mFlatFloorSpinner;
    protected MimicSpinner mFlatFloorCountSpinner;
    protected MimicSpinner mFlatMaterialSpinner;
    protected MimicSpinner mCottageTypeSpinner;
    protected MimicSpinner mCottageFloorCountSpinner;
    protected MimicSpinner mCottageMaterialSpinner;
    protected MimicSpinner mCottageLeasePeriodSpinner;
    protected MimicSpinner mCottageDistanceSpinner;
    protected MimicSpinner mSteadTypeSpinner;
    protected MimicSpinner mSteadDistanceSpinner;
    protected MimicSpinner mGarageTypeSpinner;
    protected MimicSpinner mGarageSecureSpinner;
    protected MimicSpinner mGarageMaterialSpinner;
    protected MimicSpinner mCarPlaceTypeSpinner;
    protected MimicSpinner mCommerceTypeSpinner;
    protected MimicSpinner mCitySpinner;

    protected EditText mCottageLandAreaEditText;
    protected EditText mCommerceTitleEditText;
    protected EditText mEstateAreaEditText;
    protected EditText mAddressEditText;
    protected EditText mDescriptionEditText;
    protected EditText mPriceEditText;
    protected EditText mPhoneEditText;
    /**
     * Filled in onViewCreated and cleared in onDestroyView, so a recreated view does not add
     * duplicate entries.
     */
    protected List<EditText> mEditTexts;

    /**
     * Each list is built once in onAttach and backs one or more spinners. A spinner's choice index
     * is also the index into its list, which is how the extract helpers map a choice back to a
     * number.
     */
    protected List<IntNamePair> mRoomCountPairs;
    protected List<IntNamePair> mFlatFloorPairs;
    protected List<IntNamePair> mCottageFloorPairs;
    protected List<IntNamePair> mDistanceToTownPairs;
    protected List<IntNamePair> mBooleanPairs;

    /**
     * Current selection that drives field visibility. It is set by applyEstateTypeAndDealType and
     * read again from the spinners by extractRealty on save.
     */
    protected RealEstateInfo.EstateType mEstateType;
    protected RealEstateInfo.DealType mDealType;

    /**
     * Views that are not cast to a specific type: mEditDummyView is only looked up and released
     * here, and mOtherFieldsContainer holds the fields shared by all estate types.
     */
    protected View mEditDummyView;
    protected ViewGroup mOtherFieldsContainer;
    protected ScrollViewWithListener mScrollView;

    /**
     * Used only on save, to close the soft keyboard before the result toast shows.
     */
    private InputMethodManager mInputMethodManager;

    /**
     * Called only after every compulsory field is present, any flat's floor is within its floor
     * count and the phone, if given, passes the global-number check.
     */
    protected abstract void onSaveInfo(RealEstateInfo realEstateInfo);

    /**
     * Invoked straight from the delete button with no checks; what deleting means is left to the
     * subclass.
     */
    protected abstract void onDeleteInfoButtonClick();

    /**
     * Builds the view-independent state here rather than in onCreateView, so the photo adapter and
     * the choice lists survive a view being destroyed and recreated.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The application object must implement IManagerFactory; otherwise this cast throws
        // ClassCastException.
        IManagerFactory managerFactory = (IManagerFactory) activity.getApplication();
        mRealtyManager = managerFactory.getRealtyManager();
        mRealtyManager.registerOnOperationListener(this);
        mImageManager = managerFactory.getImageManager();
        mUserInfoManager = managerFactory.getUserInfoManager();
        mInputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The adapter calls back into this fragment as its ImageSource, for removals and bitmap
        // lookups.
        mPhotoGridAdapter = new PhotoGridAdapter(this, MAX_PHOTO);
        mRoomCountPairs = createRoomCountPairs(activity);
        mFlatFloorPairs = createFlatFloorPairs();
        mCottageFloorPairs = createCottageFloorPairs();
        mDistanceToTownPairs = createDistanceToTownPairs(activity);
        mBooleanPairs = createBooleanPairs(activity);
        // Empty here; they are filled with the freshly inflated views in onViewCreated.
        mMimicSpinners = new ArrayList<>();
        mEditTexts = new ArrayList<>();
    }

    /**
     * Only inflates the layout and caches view references. Choice lists and listeners are attached
     * later in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.form_realty_layout, container, false);
        mApplicationActiveTextView = (TextView) fragmentView.findViewById(R.id.application_active_message_text_view);
        mAdminCommentTextView = (TextView) fragmentView.findViewById(R.id.admin_comment_text_view);
        mPhotosGridContainer = (ViewGroup) fragmentView.findViewById(R.id.photos_grid_container);
        mPhotosGridView = (ExpandableHeightGridView) fragmentView.findViewById(R.id.photos_grid_view);
        mAddPhotoButton = (Button) fragmentView.findViewById(R.id.add_photo_button);
        mEstateTypeSpinner = (MimicSpinner) fragmentView.findViewById(R.id.estate_type_spinner);
        mDealTypeSpinner = (MimicSpinner) fragmentView.findViewById(R.id.deal_type_spinner);
        mClearEstateTypeButton = (ImageView) fragmentView.findViewById(R.id.clear_estate_type_button);
        mClearDealTypeButton = (ImageView) fragmentView.findViewById(R.id.clear_deal_type_button);
        mSaveRealtyButton = (Button) fragmentView.findViewById(R.id.save_realty_button);
        mDeleteRealtyButton = (Button) fragmentView.findViewById(R.id.delete_realty_button);

        mFlatRoomCountSpinner = (MimicSpinner) fragmentView.findViewById(R.id.flat_room_count_spinner);
        mFlatLeasePeriodSpinner = (MimicSpinner) fragmentView.findViewById(R.id.flat_lease_period_spinner);
        mFlatTypeSpinner = (MimicSpinner) fragmentView.findViewById(R.id.flat_type_spinner);
        mFlatFloorSpinner = (MimicSpinner) fragmentView.findViewById(R.id.flat_floor_spinner);
        mFlatFloorCountSpinner = (MimicSpinner) fragmentView.findViewById(R.id.flat_floor_count_spinner);
        mFlatMaterialSpinner = (MimicSpinner) fragmentView.findViewById(R.id.flat_material_spinner);
        mCottageTypeSpinner = (MimicSpinner) fragmentView.findViewById(R.id.cottage_type_spinner);
        mCottageFloorCountSpinner = (MimicSpinner) fragmentView.findViewById(R.id.cottage_floor_count_spinner);
        mCottageMaterialSpinner = (MimicSpinner) fragmentView.findViewById(R.id.cottage_material_spinner);
        mCottageLeasePeriodSpinner = (MimicSpinner) fragmentView.findViewById(R.id.cottage_lease_period_spinner);
        mCottageDistanceSpinner = (MimicSpinner) fragmentView.findViewById(R.id.cottage_distance_spinner);
        mCottageLandAreaEditText = (EditText) fragmentView.findViewById(R.id.cottage_land_area_edit_text);
        mSteadTypeSpinner = (MimicSpinner) fragmentView.findViewById(R.id.stead_type_spinner);
        mSteadDistanceSpinner = (MimicSpinner) fragmentView.findViewById(R.id.stead_distance_spinner);
        mGarageTypeSpinner = (MimicSpinner) fragmentView.findViewById(R.id.garage_type_spinner);
        mGarageSecureSpinner = (MimicSpinner) fragmentView.findViewById(R.id.garage_secure_spinner);
        mGarageMaterialSpinner = (MimicSpinner) fragmentView.findViewById(R.id.garage_material_spinner);
        mCarPlaceTypeSpinner = (MimicSpinner) fragmentView.findViewById(R.id.car_place_type_spinner);
        mCommerceTypeSpinner = (MimicSpinner) fragmentView.findViewById(R.id.commerce_type_spinner);
        mCommerceTitleEditText = (EditText) fragmentView.findViewById(R.id.commerce_title_edit_text);
        mEditDummyView = fragmentView.findViewById(R.id.edit_dummy_view);
        mOtherFieldsContainer = (ViewGroup) fragmentView.findViewById(R.id.other_fields_container);
        mEstateAreaEditText = (EditText) fragmentView.findViewById(R.id.estate_area_edit_text);
        mCitySpinner = (MimicSpinner) fragmentView.findViewById(R.id.city_spinner);
        mAddressEditText = (EditText) fragmentView.findViewById(R.id.address_edit_text);
        mDescriptionEditText = (EditText) fragmentView.findViewById(R.id.description_edit_text);
        mPriceEditText = (EditText) fragmentView.findViewById(R.id.price_edit_text);
        mPhoneEditText = (EditText) fragmentView.findViewById(R.id.phone_edit_text);

        // The scroll view is kept for subclasses; nothing in this class reads it.
        mScrollView = (ScrollViewWithListener) fragmentView.findViewById(R.id.form_realty_layout_scroll);

        return fragmentView;
    }

    /**
     * Registers the image listener here so it is matched by the unregister call in onDestroyView.
     * It then fills the reset lists and binds the data before the selection and click listeners
     * are attached.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mImageManager.registerOnLoadListener(this);
        // Must run before any call to applyEstateTypeAndDealType, which resets only the views in
        // these lists.
        addSpinnersAndEditTextsToLists();

        bindInfoWithView();

        // The form fields get no listeners. Only the estate type, deal type, both lease-period
        // spinners and the garage type spinner trigger visibility changes.
        mPhotosGridView.setOnItemClickListener(this);
        mAddPhotoButton.setOnClickListener(this);
        mEstateTypeSpinner.setOnItemSelectListener(this);
        mDealTypeSpinner.setOnItemSelectListener(this);
        mClearEstateTypeButton.setOnClickListener(this);
        mClearDealTypeButton.setOnClickListener(this);
        mSaveRealtyButton.setOnClickListener(this);
        mDeleteRealtyButton.setOnClickListener(this);
        mFlatLeasePeriodSpinner.setOnItemSelectListener(this);
        mCottageLeasePeriodSpinner.setOnItemSelectListener(this);
        mGarageTypeSpinner.setOnItemSelectListener(this);
    }

    /**
     * Loads every spinner with its item labels. The labels come from the RealtyEnumNames tables or
     * from the IntNamePair lists, and the extract methods decode choices against those same
     * sources.
     */
    private void bindInfoWithView() {
        mPhotosGridView.setExpanded(true);

        mPhotosGridView.setAdapter(mPhotoGridAdapter);
        // The estate and deal spinners use ESTATE_TYPES and DEAL_TYPES. onEstateTypeSpinnerSelect
        // and onDealTypeSpinnerSelect index those same arrays with the chosen position.
        mEstateTypeSpinner.setInfo(R.string.estate_type_category,
                getStringArray(getActivity(), ESTATE_TYPES));
        mDealTypeSpinner.setInfo(R.string.deal_type, getStringArray(getActivity(), RealtyEnumNames.DEAL_TYPES));

        // Eleven items, 0 to 10, so position 0 decodes to room count 0 and position 10 to 10.
        mFlatRoomCountSpinner.setInfo(R.string.room_count, intNamePairsListToArray(mRoomCountPairs));

        String[] leasePeriodArray = getStringArray(getActivity(), LEASE_PERIODS);
        mFlatLeasePeriodSpinner.setInfo(R.string.lease_period, leasePeriodArray);
        mFlatTypeSpinner.setInfo(R.string.object_type, getStringArray(getActivity(), FLAT_TYPES));
        mFlatMaterialSpinner.setInfo(R.string.flat_material, getStringArray(getActivity(), FLAT_MATERIALS));

        // One label array serves both flat spinners, floor and floor count, because both decode
        // against mFlatFloorPairs (1 to 99).
        String[] floorArray = intNamePairsListToArray(mFlatFloorPairs);
        mFlatFloorSpinner.setInfo(R.string.floor, floorArray);
        mFlatFloorCountSpinner.setInfo(R.string.floor_count, floorArray);
        mCottageTypeSpinner.setInfo(R.string.object_type, getStringArray(getActivity(), COTTAGE_TYPES));

        // The variable is reused for the five cottage floor items, 1 to 5.
        floorArray = intNamePairsListToArray(mCottageFloorPairs);
        mCottageFloorCountSpinner.setInfo(R.string.floor_count, floorArray);
        mCottageMaterialSpinner.setInfo(R.string.cottage_material, getStringArray(getActivity(), COTTAGE_MATERIALS));
        mCottageLeasePeriodSpinner.setInfo(R.string.lease_period, leasePeriodArray);

        String[] distanceArray = intNamePairsListToArray(mDistanceToTownPairs);
        mCottageDistanceSpinner.setInfo(R.string.distance_town, distanceArray);
        mSteadTypeSpinner.setInfo(R.string.stead_type, getStringArray(getActivity(), STEAD_TYPES));
        mSteadDistanceSpinner.setInfo(R.string.distance_town, distanceArray);
        mGarageTypeSpinner.setInfo(R.string.object_type, getStringArray(getActivity(), GARAGE_TYPES));
        mGarageSecureSpinner.setInfo(R.string.security, intNamePairsListToArray(mBooleanPairs));
        mGarageMaterialSpinner.setInfo(R.string.garage_type, getStringArray(getActivity(), GARAGE_MATERIALS));
        mCarPlaceTypeSpinner.setInfo(R.string.car_place_type, getStringArray(getActivity(), CAR_PLACE_TYPES));
        mCommerceTypeSpinner.setInfo(R.string.object_type, getStringArray(getActivity(), COMMERCE_TYPES));

        // If the cities are not loaded yet, the city spinner stays unbound; bindCitiesSpinner is
        // protected so it can be called once mRealtyCities is set.
        if (mRealtyCities != null) {
            bindCitiesSpinner();
        }

        // Pre-fills the phone with the user's own number. The phone field is not in mEditTexts, so
        // changing the estate type does not erase it.
        String phoneNumber = mUserInfoManager.getMyUserInfo().phone;
        mPhoneEditText.setText(phoneNumber != null ? phoneNumber : "");
    }

    /**
     * The order within each list does not matter; the lists are only iterated to clear choices and
     * text.
     */
    private void addSpinnersAndEditTextsToLists() {
        mMimicSpinners.add(mFlatRoomCountSpinner);
        mMimicSpinners.add(mFlatLeasePeriodSpinner);
        mMimicSpinners.add(mFlatTypeSpinner);
        mMimicSpinners.add(mFlatFloorSpinner);
        mMimicSpinners.add(mFlatFloorCountSpinner);
        mMimicSpinners.add(mFlatMaterialSpinner);
        mMimicSpinners.add(mCottageTypeSpinner);
        mMimicSpinners.add(mCottageFloorCountSpinner);
        mMimicSpinners.add(mCottageMaterialSpinner);
        mMimicSpinners.add(mCottageLeasePeriodSpinner);
        mMimicSpinners.add(mCottageDistanceSpinner);
        mMimicSpinners.add(mSteadTypeSpinner);
        mMimicSpinners.add(mSteadDistanceSpinner);
        mMimicSpinners.add(mGarageTypeSpinner);
        mMimicSpinners.add(mGarageSecureSpinner);
        mMimicSpinners.add(mGarageMaterialSpinner);
        mMimicSpinners.add(mCarPlaceTypeSpinner);
        mMimicSpinners.add(mCommerceTypeSpinner);
        // The city spinner is included, so a type change also drops the chosen city.
        mMimicSpinners.add(mCitySpinner);

        // mPhoneEditText is deliberately absent (see the phone pre-fill in bindInfoWithView).
        mEditTexts.add(mCottageLandAreaEditText);
        mEditTexts.add(mCommerceTitleEditText);
        mEditTexts.add(mEstateAreaEditText);
        mEditTexts.add(mAddressEditText);
        mEditTexts.add(mDescriptionEditText);
        mEditTexts.add(mPriceEditText);
    }

    /**
     * Drops every view reference so the destroyed view hierarchy is not held. The adapter, choice
     * lists and selected types are fields that survive until the fragment goes.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mImageManager.unregisterOnLoadListener(this);
        // After this point, any click or spinner dispatch that compares view ids would hit a null
        // field.
        mApplicationActiveTextView = null;
        mAdminCommentTextView = null;
        mPhotosGridContainer = null;
        mPhotosGridView = null;
        mAddPhotoButton = null;
        mEstateTypeSpinner = null;
        mDealTypeSpinner = null;
        mClearEstateTypeButton = null;
        mClearDealTypeButton = null;
        mSaveRealtyButton = null;
        mDeleteRealtyButton = null;
        mFlatRoomCountSpinner = null;
        mFlatLeasePeriodSpinner = null;
        mFlatTypeSpinner = null;
        mFlatFloorSpinner = null;
        mFlatFloorCountSpinner = null;
        mFlatMaterialSpinner = null;
        mCottageTypeSpinner = null;
        mCottageFloorCountSpinner = null;
        mCottageMaterialSpinner = null;
        mCottageLeasePeriodSpinner = null;
        mCottageDistanceSpinner = null;
        mCottageLandAreaEditText = null;
        mSteadTypeSpinner = null;
        mSteadDistanceSpinner = null;
        mGarageTypeSpinner = null;
        mGarageSecureSpinner = null;
        mGarageMaterialSpinner = null;
        mCarPlaceTypeSpinner = null;
        mCommerceTypeSpinner = null;
        mCommerceTitleEditText = null;
        mEditDummyView = null;
        mOtherFieldsContainer = null;
        mEstateAreaEditText = null;
        mCitySpinner = null;
        mAddressEditText = null;
        mDescriptionEditText = null;
        mPriceEditText = null;
        mPhoneEditText = null;
        // The lists are cleared rather than set to null, because onViewCreated adds to them again
        // for a new view.
        mMimicSpinners.clear();
        mEditTexts.clear();
    }

    /**
     * Pairs with the registration in onAttach, so the shared realty manager stops calling back
     * into a detached fragment.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mRealtyManager.unregisterOnOperationListener(this);
    }

    /**
     * Cancelled results are ignored. For the gallery the image URI comes from the returned intent;
     * for the camera the intent carries no URI, so the one the adapter created before the chooser
     * opened is used.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            Uri uri = null;
            // A gallery result without an intent leaves uri null, and nothing is added.
            if (requestCode == PICK_IMAGE_URI_REQUEST_CODE && data != null) {
                uri = data.getData();
            } else if (requestCode == MAKE_PHOTO_URI_REQUEST_CODE) {
                uri = mPhotoGridAdapter.getUriForSaving();
            }
            // Any other request code leaves uri null and is ignored.
            if (uri != null) {
                onRetrieveImageUri(uri);
            }
        }
    }

    /**
     * Called when an image URI has been retrieved from the picker or the camera
     * @param uri image URI
     */
    private void onRetrieveImageUri(Uri uri) {
        // Adding even one image switches from the single add button to the grid. The grid shows
        // its own add tile, handled in onItemClick.
        mPhotoGridAdapter.addImageUri(uri);
        mPhotosGridView.setVisibility(View.VISIBLE);
        mAddPhotoButton.setVisibility(View.GONE);
    }

    /**
     * The realty manager is shared and reports every operation, so only codes in the subclass's
     * set start the progress state.
     */
    @Override
    public void onOperationStart(IRealtyManager sender, int operation, RealEstateInfo realty) {
        Set<Integer> operations = getOperations();
        if (operations.contains(operation)) {
            onOperationStart(true);
        }
    }

    /**
     * Picks a toast for the result. Full success shows the subclass's message; a server failure
     * shows either the small-image or the service-unavailable text; a client failure shows the
     * resource supplied by the result. The server code is checked before the client code.
     */
    @Override
    public void onOperationFinish(IRealtyManager sender, int operation, RealEstateInfo realty,
                                  OperationResult<Boolean> result) {
        Set<Integer> operations = getOperations();
        if (operations.contains(operation)) {
            // Success needs both codes to be OK. For example, a server OK with a client failure
            // goes to the client-code branch.
            boolean serverSuccess = result.serverCode == ServerCodes.CODE_OK;
            boolean clientSuccess = result.clientCode == ClientCodes.CODE_OK;
            boolean success = serverSuccess && clientSuccess;
            // Stays 0 only if none of the branches below assign it.
            int messageId = 0;
            if (success) {
                messageId = getOperationSuccessMessage(operation);
            } else if (!serverSuccess) {
                // server code 5: uploaded image is too small
                if (result.serverCode == 5) {
                    messageId = R.string.toast_too_small_image;
                } else {
                    messageId = R.string.toast_service_unavailable;
                }
            } else if (!clientSuccess) {
                // Reached only when the server code is OK but the client code is not.
                messageId = result.getStringResourceForClientCode();
            }
            // The toast is shown only when checkAuthErrorFree passes for this result, but the
            // finish callback below runs either way.
            if (checkAuthErrorFree(result)) {
                mToastManager.showToast(messageId, Toast.LENGTH_SHORT);
            }
            // Runs for every watched operation, successful or not, so the progress state begun in
            // onOperationStart always ends.
            onOperationFinish(success, true);
        }
    }

    /**
     * Left empty on purpose. The listener is still registered because the class implements
     * IImageManager.OnLoadListener.
     */
    @Override
    public void onFinishLoad(IImageManager sender, ImageDescriptor descriptor, Bitmap bitmap) {
        // photos in this fragment are handled by local URIs only
    }

    /**
     * All spinners share this listener, so the sender's view id selects the handler. Both
     * lease-period spinners share one handler, since their items come from the same LEASE_PERIODS
     * table.
     */
    @Override
    public void onItemSelected(MimicSpinner sender, int position) {
        int viewId = sender.getId();
        if (viewId == mEstateTypeSpinner.getId()) {
            onEstateTypeSpinnerSelect(position);
        } else if (viewId == mDealTypeSpinner.getId()) {
            onDealTypeSpinnerSelect(position);
        } else if (viewId == mFlatLeasePeriodSpinner.getId()) {
            onLeasePeriodSpinnerSelect(position);
        } else if (viewId == mCottageLeasePeriodSpinner.getId()) {
            onLeasePeriodSpinnerSelect(position);
        } else if (viewId == mGarageTypeSpinner.getId()) {
            onGarageTypeSpinnerSelect(position);
        }
    }

    /**
     * Routes the photo, save, delete and clear buttons by view id.
     */
    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == mAddPhotoButton.getId()) {
            onAddPhotoClick();
        } else if (viewId == mSaveRealtyButton.getId()) {
            onSaveRealtyButtonClick();
        } else if (viewId == mDeleteRealtyButton.getId()) {
            onDeleteInfoButtonClick();
        } else if (viewId == mClearEstateTypeButton.getId()) {
            // Clearing the estate type also clears the deal type, which hides every type-specific
            // field and the common fields.
            mEstateTypeSpinner.clearChoice();
            mDealTypeSpinner.clearChoice();
            applyEstateTypeAndDealType(null, null);
        } else if (viewId == mClearDealTypeButton.getId()) {
            // Keeps the estate type but hides its fields, because applyEstateTypeAndDealType shows
            // type fields only when a deal type is set.
            mDealTypeSpinner.clearChoice();
            applyEstateTypeAndDealType(mEstateType, null);
        }
    }

    /**
     * Only the add tile opens the picker. Taps on photo tiles do nothing here; removals come back
     * through onRemoveImage.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // view type 2 is the "add photo" item
        if (parent.getId() == mPhotosGridView.getId() &&
                mPhotoGridAdapter.getItemViewType(position) == PhotoGridAdapter.ITEM_TYPE_ADD) {
            onAddPhotoClick();
        }
    }

    /**
     * Always returns null, because this form's photos are local URIs and not loaded descriptors.
     */
    @Override
    public Bitmap getBitmapForImageDescriptor(PhotoGridAdapter sender, ImageDescriptor descriptor) {
        return null;
    }

    @Override
    public void onRemoveImage(PhotoGridAdapter sender, ImageDescriptor imageDescriptor) {
        // should not get here because photo adapter is configured to work with local URIs
    }

    /**
     * Removes the URI and then rechecks visibility, so deleting the last photo hides the grid and
     * brings back the add button.
     */
    @Override
    public void onRemoveImage(PhotoGridAdapter sender, Uri uri) {
        sender.removeImageUri(uri);
        handlePhotoGridViewVisibility();
    }

    /**
     * The grid and the add button are never shown together: the grid when the adapter has images,
     * the button otherwise.
     */
    protected void handlePhotoGridViewVisibility() {
        if (mPhotoGridAdapter.hasImages()) {
            mPhotosGridView.setVisibility(View.VISIBLE);
            mAddPhotoButton.setVisibility(View.GONE);
        } else {
            mPhotosGridView.setVisibility(View.GONE);
            mAddPhotoButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Labels follow the order of mRealtyCities, the same order extractStringValue uses to map a
     * choice back to a city id.
     */
    protected void bindCitiesSpinner() {
        String[] names = extractCityNames(mRealtyCities);
        mCitySpinner.setInfo(R.string.city, names);
    }

    /**
     * Reapplies only when the type really changes. applyEstateTypeAndDealType wipes all input, so
     * picking the same type again would otherwise erase the form.
     */
    private void onEstateTypeSpinnerSelect(int position) {
        EstateType estateType = (EstateType) ESTATE_TYPES[position].value;
        if (estateType != mEstateType) applyEstateTypeAndDealType(estateType, mDealType);
    }

    /**
     * Same guard as for the estate type: an unchanged deal type does not clear the form.
     */
    private void onDealTypeSpinnerSelect(int position) {
        DealType dealType = (DealType) DEAL_TYPES[position].value;
        if (dealType != mDealType) applyEstateTypeAndDealType(mEstateType, dealType);
    }

    /**
     * Changes only the price field's visibility and hint; no input is cleared.
     */
    private void onLeasePeriodSpinnerSelect(int position) {
        LeasePeriod leasePeriod = (LeasePeriod) LEASE_PERIODS[position].value;
        applyLeasePeriod(leasePeriod);
    }

    /**
     * Shows the garage material spinner or the car-place spinner, whichever matches the chosen
     * type.
     */
    private void onGarageTypeSpinnerSelect(int position) {
        GarageType garageType = (GarageType) GARAGE_TYPES[position].value;
        applyGarageType(garageType);
    }

    /**
     * Resets the form for a new type pair: it stores the types, toggles each type's field group,
     * shows the common fields only when both types are set, and shows the lease or sale spinners
     * by deal type. It then clears every listed spinner and field, restores normal hint colours,
     * resets the garage and price sub-state and picks the area hint. It uses getView(), so it must
     * run only while the view exists.
     */
    protected void applyEstateTypeAndDealType(final EstateType newEstateType,
                                              final DealType newDealType) {
        mEstateType = newEstateType;
        mDealType = newDealType;
        // set visibility for the fields of each estate type
        for (EstateType estateType : sVisibleViewsByEstateType.keySet()) {
            // For example, choosing COTTAGE with no deal type yet leaves every group hidden, the
            // cottage group included, until a deal type is picked.
            final boolean visible = estateType == newEstateType && newDealType != null;
            final int visibility = visible ? View.VISIBLE : View.GONE;
            for (int viewId : sVisibleViewsByEstateType.get(estateType)) {
                getView().findViewById(viewId).setVisibility(visibility);
            }
        }
        // These are the shared fields: area, city, address, description, price and phone.
        boolean visible = newEstateType != null && newDealType != null;
        int visibility = visible ? View.VISIBLE : View.GONE;
        mOtherFieldsContainer.setVisibility(visibility);

        // Lease-period spinners appear only for a lease. The flat type spinner, set next, is shown
        // in the opposite case, to match extractRealty, which reads flat type only for a sale.
        visible = newDealType == RealEstateInfo.DealType.LEASE;
        visibility = visible ? View.VISIBLE : View.GONE;
        mFlatLeasePeriodSpinner.setVisibility(visibility);
        mCottageLeasePeriodSpinner.setVisibility(visibility);

        mFlatTypeSpinner.setVisibility(visible ? View.GONE : View.VISIBLE);

        // clear all spinners and edit fields
        for (MimicSpinner mimicSpinner : mMimicSpinners) {
            // Also clears any error hint left by a failed save, so a fresh type starts with no red
            // marks.
            mimicSpinner.clearChoice();
        }
        // Restores the normal hint colour here, because a failed save sets the error colour and
        // only this reset changes it back.
        for (EditText editText : mEditTexts) {
            editText.setText("");
            Resources resources = editText.getResources();
            editText.setHintTextColor(resources.getColor(R.color.color16));
        }
        // Called with null so both garage sub-spinners hide and the price field returns to its
        // no-period state for the new deal type.
        applyGarageType(null);
        applyLeasePeriod(null);
        int estateAreaHintRes;
        // A stead's area is read from this same field into steadArea by extractRealty, so only the
        // hint text changes per type.
        if (newEstateType == EstateType.COTTAGE) {
            estateAreaHintRes = R.string.house_area;
        } else if (newEstateType == EstateType.STEAD) {
            estateAreaHintRes = R.string.stead_area;
        } else {
            estateAreaHintRes = R.string.estate_area;
        }
        mEstateAreaEditText.setHint(estateAreaHintRes);
    }

    /**
     * Decides whether the price field shows and which hint it gets, using the stored mDealType.
     * For a sale the price always shows. For a lease it shows with a monthly or daily hint; with
     * no period chosen it stays hidden for flats and cottages, which must pick a period, and shows
     * with a monthly hint for other types.
     */
    protected void applyLeasePeriod(LeasePeriod leasePeriod) {
        int priceHintRes = 0;
        int priceVisibility = View.GONE;
        // assume here that dealType is already set
        if (mDealType == DealType.SALE) {
            priceHintRes = R.string.price;
            priceVisibility = View.VISIBLE;
        } else if (mDealType == DealType.LEASE) {
            priceVisibility = View.VISIBLE;
            if (leasePeriod == LeasePeriod.LONG_TIME) {
                priceHintRes = R.string.pay_period_for_month;
            } else if (leasePeriod == LeasePeriod.DAILY) {
                priceHintRes = R.string.pay_period_for_day;
            } else if (leasePeriod == null) {
                // For example, LEASE plus FLAT with no period hides the price until the flat
                // lease-period spinner is set.
                if (mEstateType == EstateType.FLAT || mEstateType == EstateType.COTTAGE) {
                    priceVisibility = View.GONE;
                } else {
                    priceHintRes = R.string.pay_period_for_month;
                }
            }
        }
        // The hint is set only when visible, so the 0 default is never passed to setHint.
        mPriceEditText.setVisibility(priceVisibility);
        if (priceVisibility == View.VISIBLE) {
            mPriceEditText.setHint(priceHintRes);
        }
    }

    /**
     * Given null, both spinners are hidden, which is how applyEstateTypeAndDealType resets them.
     */
    protected void applyGarageType(GarageType garageType) {
        mGarageMaterialSpinner.setVisibility(garageType == GarageType.GARAGE
                ? View.VISIBLE : View.GONE);
        mCarPlaceTypeSpinner.setVisibility(garageType == GarageType.CAR_PLACE
                ? View.VISIBLE : View.GONE);
    }

    /**
     * Offers the available image sources in a dialog; the choice starts an intent through
     * TakeImageDialogOnClickListener.
     */
    private void onAddPhotoClick() {
        // Created before the user picks a source, so a camera intent can write to this URI;
        // onActivityResult asks the adapter for it later with getUriForSaving.
        Uri photoUri = mPhotoGridAdapter.makePhotoUri();
        List<TakeImageDescriptor> takeImageDescriptors
                = TakeImageDescriptor.createTakeImageDescriptors(getActivity(),
                PICK_IMAGE_URI_REQUEST_CODE, MAKE_PHOTO_URI_REQUEST_CODE, photoUri);
        AlertDialog.Builder dialogBuilder
                = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
        ArrayAdapter<TakeImageDescriptor> adapter = new ArrayAdapter<>(getActivity(),
                R.layout.simple_list_black_item, takeImageDescriptors);
        // The listener gets the same list the ArrayAdapter shows, so the tapped position indexes
        // the matching descriptor.
        DialogInterface.OnClickListener listener = new TakeImageDialogOnClickListener(takeImageDescriptors);
        dialogBuilder.setAdapter(adapter, listener);
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Validates the form and either shows one error toast or passes the info to onSaveInfo.
     * Missing compulsory fields take priority. Otherwise the flat floor rule is checked and then
     * the phone format; if both fail, the phone message wins because it is assigned last.
     */
    private void onSaveRealtyButtonClick() {
        // Hides the keyboard first so the toast is not covered by it.
        mInputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        ValidationResult validationResult = new ValidationResult();
        RealEstateInfo info = extractRealty(validationResult);
        int errorMessageId = 0;
        // When valid is true, every compulsory extract produced a value, so unboxing floor and
        // floorCount below cannot hit null.
        if (validationResult.valid) {
            if (info.estateType == EstateType.FLAT) {
                // For example, floor 5 in a building with floor count 3 is rejected, while floor 3
                // of 3 passes.
                if (info.floor > info.floorCount) {
                    errorMessageId = R.string.toast_wrong_floor_count;
                }
            }
            // The phone is optional, so an empty field skips the format check.
            if (!TextUtils.isEmpty(info.phone) && !PhoneNumberUtils.isGlobalPhoneNumber(info.phone)) {
                errorMessageId = R.string.toast_wrong_phone_error;
            }
        } else {
            errorMessageId = R.string.toast_fill_compulsory_fields;
        }
        // Android resource ids are positive, so 0 means no error was found.
        if (errorMessageId > 0) {
            mToastManager.showToast(errorMessageId, Toast.LENGTH_LONG);
        } else {
            onSaveInfo(info);
        }
    }

    /**
     * Reads the current form into a new RealEstateInfo and marks invalid fields as it goes. Each
     * extract call runs even after an earlier one fails, so a single save highlights every missing
     * field at once. Fields of other estate types are left unset.
     */
    private RealEstateInfo extractRealty(ValidationResult validationResult) {
        RealEstateInfo info = new RealEstateInfo();
        // Re-reads both types from the spinners, refreshing the stored fields that
        // applyLeasePeriod relies on.
        mEstateType = extractEnumValue(mEstateTypeSpinner, ESTATE_TYPES, true, validationResult);
        mDealType = extractEnumValue(mDealTypeSpinner, DEAL_TYPES, true, validationResult);

        info.estateType = mEstateType;
        info.dealType = mDealType;
        // The per-type branches require the same fields that applyEstateTypeAndDealType and the
        // sub-type handlers show. For example, a flat needs a lease period only for a lease and a
        // flat type only for a sale.
        if (info.estateType == EstateType.FLAT) {
            info.roomCount = extractIntegerValue(mFlatRoomCountSpinner, mRoomCountPairs, true, validationResult);
            if (info.dealType == DealType.LEASE) {
                info.leasePeriod = extractEnumValue(mFlatLeasePeriodSpinner, LEASE_PERIODS,
                        true, validationResult);
            }
            if (info.dealType == DealType.SALE) {
                info.flatType = extractEnumValue(mFlatTypeSpinner, FLAT_TYPES,
                        true, validationResult);
            }
            info.floor = extractIntegerValue(mFlatFloorSpinner, mFlatFloorPairs, true, validationResult);
            info.floorCount = extractIntegerValue(mFlatFloorCountSpinner, mFlatFloorPairs, true, validationResult);
            info.flatMaterial = extractEnumValue(mFlatMaterialSpinner, FLAT_MATERIALS,
                    true, validationResult);
        } else if (info.estateType == EstateType.COTTAGE) {
            info.cottageType = extractEnumValue(mCottageTypeSpinner, COTTAGE_TYPES,
                    true, validationResult);
            info.floorCount = extractIntegerValue(mCottageFloorCountSpinner, mCottageFloorPairs,
                    true, validationResult);
            info.cottageMaterial = extractEnumValue(mCottageMaterialSpinner, COTTAGE_MATERIALS,
                    true, validationResult);
            if (info.dealType == DealType.LEASE) {
                info.leasePeriod = extractEnumValue(mCottageLeasePeriodSpinner, LEASE_PERIODS,
                        true, validationResult);
            }
            info.distanceFromCity = extractIntegerValue(mCottageDistanceSpinner, mDistanceToTownPairs,
                    true, validationResult);
            info.landArea = extractIntegerValue(mCottageLandAreaEditText, true, validationResult);
        } else if (info.estateType == EstateType.STEAD) {
            info.steadType = extractEnumValue(mSteadTypeSpinner, RealtyEnumNames.STEAD_TYPES,
                    true, validationResult);
            info.distanceFromCity = extractIntegerValue(mSteadDistanceSpinner, mDistanceToTownPairs,
                    true, validationResult);
            info.steadArea = extractIntegerValue(mEstateAreaEditText, true, validationResult);
        } else if (info.estateType == EstateType.GARAGE) {
            info.garageType = extractEnumValue(mGarageTypeSpinner, RealtyEnumNames.GARAGE_TYPES,
                    true, validationResult);
            info.secured = extractBooleanValue(mGarageSecureSpinner, mBooleanPairs,
                    true, validationResult);
            if (info.garageType == GarageType.GARAGE) {
                info.garageMaterial = extractEnumValue(mGarageMaterialSpinner,
                        GARAGE_MATERIALS, true, validationResult);
            } else if (info.garageType == GarageType.CAR_PLACE) {
                info.carPlaceType = extractEnumValue(mCarPlaceTypeSpinner, CAR_PLACE_TYPES,
                        true, validationResult);
            }
        } else if (info.estateType == EstateType.COMMERCE) {
            info.commerceType = extractEnumValue(mCommerceTypeSpinner, COMMERCE_TYPES,
                    true, validationResult);
            info.commerceTitle = extractStringValue(mCommerceTitleEditText, true, validationResult);
        }

        // Common fields are read only when both types are chosen; otherwise the two failed type
        // extracts already made the result invalid.
        if (info.estateType != null && info.dealType != null) {
            // A stead's area was read into steadArea above from the same field, so estateArea is
            // skipped to avoid reading it twice.
            if (info.estateType != EstateType.STEAD) {
                info.estateArea = extractIntegerValue(mEstateAreaEditText, true, validationResult);
            }
            // Stores the city's id, not its displayed name.
            info.city = extractStringValue(mCitySpinner, mRealtyCities, true, validationResult);
            info.address = extractStringValue(mAddressEditText, true, validationResult);
            info.description = extractStringValue(mDescriptionEditText, true, validationResult);
            info.price= extractIntegerValue(mPriceEditText, true, validationResult);
            // The phone is read as non-compulsory and the EditText extractor never returns null,
            // so the replace calls are always safe. Spaces and hyphens are stripped before the
            // format check, for example "12 34-56" becomes "123456".
            info.phone = extractStringValue(mPhoneEditText, false, validationResult).replaceAll(" ", "")
                    .replaceAll("-", "");
        }

        return info;
    }

    /**
     * A negative choice counts as unselected. The unchecked cast relies on the caller passing the
     * same table the spinner was bound with and assigning the result to that table's enum type.
     */
    private static <T extends Enum<?>> T extractEnumValue(MimicSpinner spinner,
                                                          RealtyEnumNames.EnumName<?>[] enumNames,
                                                          boolean compulsory,
                                                          ValidationResult validationResult) {
        T value = null;
        int choice = spinner.getChoice();
        // Assumes the spinner was bound from the same table, so a valid choice index is within the
        // array.
        if (choice >= 0) {
            value = (T) enumNames[choice].value;
        }
        // Only ever sets valid to false and never back to true, so one failure sticks for the
        // whole save.
        if (compulsory && value == null) {
            validationResult.valid = false;
            spinner.setErrorHint();
        }
        return value;
    }

    /**
     * Decodes a city choice to its id. The cities list must be the one the spinner was bound from;
     * a selected choice with a null list throws.
     */
    private static String extractStringValue(MimicSpinner spinner, List<RealtyCity> cities,
                                            boolean compulsory, ValidationResult validationResult) {
        String value = null;
        int choice = spinner.getChoice();
        if (choice >= 0) {
            value = cities.get(choice).id;
        }
        if (compulsory && value == null) {
            validationResult.valid = false;
            spinner.setErrorHint();
        }
        return value;
    }

    /**
     * Decodes a numeric spinner through its pair list. For example, choice 0 on the distance
     * spinner gives 0, the in-town entry, and choice 0 on the floor spinner gives floor 1.
     */
    public static Integer extractIntegerValue(MimicSpinner spinner, List<IntNamePair> pairs,
                                              boolean compulsory, ValidationResult validationResult) {
        Integer value = null;
        int choice = spinner.getChoice();
        if (choice >= 0) {
            value = pairs.get(choice).intValue;
        }
        if (compulsory && value == null) {
            validationResult.valid = false;
            spinner.setErrorHint();
        }
        return value;
    }

    /**
     * Only nonzero maps to true. With the yes/no list, choice 0 gives true and choice 1 gives
     * false.
     */
    private static Boolean extractBooleanValue(MimicSpinner spinner, List<IntNamePair> pairs,
                                               boolean compulsory, ValidationResult validationResult) {
        Boolean value = null;
        int choice = spinner.getChoice();
        if (choice >= 0) {
            value = (pairs.get(choice).intValue) != 0;
        }
        if (compulsory && value == null) {
            validationResult.valid = false;
            spinner.setErrorHint();
        }
        return value;
    }

    /**
     * Returns the raw text, never null; an empty compulsory field is flagged by turning its hint
     * red.
     */
    private static String extractStringValue(EditText editText, boolean compulsory,
                                             ValidationResult validationResult) {
        // The text is not trimmed, so a value of only spaces is accepted as filled.
        String value = editText.getText().toString();
        if (compulsory && TextUtils.isEmpty(value)) {
            validationResult.valid = false;
            final Resources resources = editText.getResources();
            editText.setHintTextColor(resources.getColor(R.color.error_text_color));
        }
        return value;
    }

    /**
     * Empty, non-numeric or out-of-range text gives null, and a compulsory field is then flagged
     * like an empty one. For example, "abc" or a number past Integer.MAX_VALUE both count as
     * missing, while "-5" parses to -5.
     */
    private static Integer extractIntegerValue(EditText editText, boolean compulsory,
                                               ValidationResult validationResult) {
        Integer value = null;
        final String strValue = editText.getText().toString();
        // Integer.valueOf throws NumberFormatException for an empty string too, so empty input
        // takes the same path as bad input.
        try {
            value = Integer.valueOf(strValue);
        } catch (NumberFormatException e) {
            // not a number: value stays null
        }
        if (compulsory && value == null) {
            validationResult.valid = false;
            final Resources resources = editText.getResources();
            editText.setHintTextColor(resources.getColor(R.color.error_text_color));
        }
        return value;
    }

    /**
     * Keeps the list order so spinner positions line up with city indices.
     */
    private static String[] extractCityNames(List<RealtyCity> cities) {
        final int count = cities.size();
        String[] names = new String[count];
        for (int i = 0; i < count; i++) {
            names[i] = cities.get(i).name;
        }
        return names;
    }

    /**
     * Keeps the list order, so a spinner position indexes straight back into the same pair list.
     */
    public static String[] intNamePairsListToArray(List<IntNamePair> list) {
        final int count = list.size();
        String[] outArray = new String[count];
        for (int i = 0; i < count; i++) {
            outArray[i] = list.get(i).stringValue;
        }
        return outArray;
    }

    /**
     * Builds 11 entries, 0 to 10 rooms. Value 0 is labelled with the studio string and the top
     * value 10 carries the "9>" label, so the last item decodes to 10.
     */
    private static List<IntNamePair> createRoomCountPairs(Context context) {
        final List<IntNamePair> pairs = new ArrayList<>();
        for (int i = 0; i <= MAX_ROOM_COUNT; i++) {
            Integer intValue = i;
            String stringValue = "" + i;
            if (i == 0) {
                stringValue = context.getString(R.string.room_studio);
            } else if (i == MAX_ROOM_COUNT) {
                stringValue = "9" + '>';
            }
            final IntNamePair pair = new IntNamePair(intValue, stringValue);
            pairs.add(pair);
        }
        return pairs;
    }

    /**
     * Builds 99 entries, 1 to 99, labelled with their own numbers; position p decodes to floor p +
     * 1.
     */
    private static List<IntNamePair> createFlatFloorPairs() {
        final List<IntNamePair> pairs = new ArrayList<>();
        for (int i = MIN_FLOOR; i <= MAX_FLAT_FLOOR; i++) {
            Integer intValue = i;
            String stringValue = "" + i;
            final IntNamePair pair = new IntNamePair(intValue, stringValue);
            pairs.add(pair);
        }
        return pairs;
    }

    /**
     * Builds MAX_COTTAGE_FLOOR + 1 = 5 entries, values 1 to 5; the last is labelled "4>" and
     * stored as 5.
     */
    private static List<IntNamePair> createCottageFloorPairs() {
        final List<IntNamePair> pairs = new ArrayList<>();
        for (int i = MIN_FLOOR; i <= (MAX_COTTAGE_FLOOR + 1); i++) {
            Integer intValue = i;
            String stringValue = "" + i;
            if (i == (MAX_COTTAGE_FLOOR + 1)) {
                stringValue = "4" + '>';
            }
            final IntNamePair pair = new IntNamePair(intValue, stringValue);
            pairs.add(pair);
        }
        return pairs;
    }

    /**
     * Builds 161 entries, 0 to 160; value 0 gets the in-town label and the rest show their number.
     */
    public static List<IntNamePair> createDistanceToTownPairs(Context context) {
        final List<IntNamePair> pairs = new ArrayList<>();
        for (int i = 0; i <= MAX_DISTANCE_TO_TOWN; i++) {
            Integer intValue = i;
            String stringValue;
            if (i == 0) {
                stringValue = context.getString(R.string.in_town);
            } else {
                stringValue = "" + i;
            }
            final IntNamePair pair = new IntNamePair(intValue, stringValue);
            pairs.add(pair);
        }
        return pairs;
    }

    /**
     * Yes comes first with value 1 and no second with value 0; extractBooleanValue treats any
     * nonzero value as true.
     */
    private static List<IntNamePair> createBooleanPairs(Context context) {
        List<IntNamePair> pairs = new ArrayList<>();
        pairs.add(new IntNamePair(1, context.getString(R.string.yes)));
        pairs.add(new IntNamePair(0, context.getString(R.string.no)));
        return pairs;
    }

    /**
     * Operation codes from the realty manager that this fragment reacts to; events for other codes
     * are ignored in both operation callbacks.
     */
    protected abstract Set<Integer> getOperations();

    /**
     * String resource for the success toast of a watched operation; it is called only after both
     * the server and client codes report success.
     */
    protected abstract int getOperationSuccessMessage(int operation);

    /**
     * Pairs a spinner label with the number it stands for. The boxed Integer lets the extract
     * helpers use null for an unselected spinner.
     */
    public static class IntNamePair {

        public final Integer intValue;

        public final String stringValue;

        public IntNamePair(Integer intValue, String stringValue) {
            this.intValue = intValue;
            this.stringValue = stringValue;
        }
    }

    /**
     * Starts the intent for the tapped image source. It is an inner class so that
     * startActivityForResult delivers the result to this fragment's onActivityResult.
     */
    private class TakeImageDialogOnClickListener implements DialogInterface.OnClickListener {

        private final List<TakeImageDescriptor> mTakeImageDescriptors;

        public TakeImageDialogOnClickListener(List<TakeImageDescriptor> takeImageDescriptors) {
            mTakeImageDescriptors = takeImageDescriptors;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Negative which values are skipped; only a list position is used as an index.
            if (which >= 0) {
                TakeImageDescriptor descriptor = mTakeImageDescriptors.get(which);
                // Wrapped in a chooser so the user picks which app handles the gallery or camera
                // request.
                Intent intent = Intent.createChooser(descriptor.intent, null);
                startActivityForResult(intent, descriptor.requestCode);
            }
        }
    }

    /**
     * A single mutable flag shared by all extract calls of one save. It starts valid and is only
     * ever cleared, and onSaveRealtyButtonClick makes a new one per attempt.
     */
    public static class ValidationResult {

        public boolean valid = true;
    }
}
