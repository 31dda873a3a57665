/*
 * Turns the shared realty form into an editor for one existing application of the user. On attach,
 * a loader fetches the record together with the city list. Once both arrive, the cities are bound,
 * every form field is filled from the record, the photo grid gets the record's images, and the
 * inherited form is told it is ready. Saving copies the fixed identity fields back from the loaded
 * record, then hands the edited record, the current image URIs and the images the user removed to
 * the realty manager. Deleting first asks for confirmation, and records already accepted or in
 * removal are shown read-only.
 */
package ru.ralvodex.myugra.realty.edit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.base.form.PhotoGridAdapter;
import ru.ralvodex.myugra.base.ui.MimicSpinner;
import ru.ralvodex.myugra.entities.ImageDescriptor;
import ru.ralvodex.myugra.entities.RealEstateInfo;
import ru.ralvodex.myugra.entities.RealtyCity;
import ru.ralvodex.myugra.entities.RealtyEnumNames;
import ru.ralvodex.myugra.image.IImageManager;
import ru.ralvodex.myugra.realty.IRealtyManager;
import ru.ralvodex.myugra.realty.SingleMyRealtyApplicationsLoader;
import ru.ralvodex.myugra.realty.form.FormRealtyFragment;

/**
 * The message table is an Integer-keyed HashMap instead of a SparseArray, hence the lint
 * suppression.
 */
@SuppressLint("UseSparseArrays")
public final class EditRealtyFragment extends FormRealtyFragment {

    public static final String TAG = EditRealtyFragment.class.getSimpleName();

    private static final String KEY_REALTY_ID = "realtyId";

    private static final int SINGLE_MY_REALTY_LOADER_ID = 1;

    /**
     * The two operations this editor reports on, returned from getOperations. Each one has an
     * entry in sOperationMessages.
     */
    private static final Set<Integer> sOperations = new HashSet<>();

    /**
     * Maps each operation to the string resource of its success toast.
     */
    private static final Map<Integer, Integer> sOperationMessages;

    static {
        // update and delete application operations
        sOperations.add(IRealtyManager.OPERATION_UPDATE);
        sOperations.add(IRealtyManager.OPERATION_DELETE);

        sOperationMessages = new HashMap<>();
        sOperationMessages.put(IRealtyManager.OPERATION_UPDATE,
                R.string.toast_update_realty_application_success);
        sOperationMessages.put(IRealtyManager.OPERATION_DELETE,
                R.string.toast_delete_realty_application_success);
    }

    /**
     * Images removed from the grid since attach. They are only collected here and passed to the
     * manager on save, so nothing is deleted until the user saves.
     */
    private List<ImageDescriptor> mDescriptorsToDelete;

    /**
     * The record as loaded, before any edits. It stays null until the loader delivers, and the
     * save, delete and bind paths all read it.
     */
    private RealEstateInfo mOriginalRealEstateInfo;

    /**
     * The realty id travels in the arguments bundle, so it survives fragment re-creation and is
     * read back in onCreateLoader.
     */
    public static EditRealtyFragment newInstance(String realtyId) {
        EditRealtyFragment fragment = new EditRealtyFragment();
        Bundle args = new Bundle();
        args.putString(KEY_REALTY_ID, realtyId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The list is created here rather than at construction, so every attach starts with no
        // pending deletions.
        mDescriptorsToDelete = new ArrayList<>();
        // initLoader reuses a running loader with this id if one exists, and otherwise creates one
        // through onCreateLoader.
        getLoaderManager().initLoader(SINGLE_MY_REALTY_LOADER_ID, null, new SingleMyRealtyLoaderCallbacks());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // When the record arrived before this view existed, or the view is rebuilt, the fields are
        // filled from the stored record here.
        if (mOriginalRealEstateInfo != null) {
            bindRealEstateInfoWithView();
        }
    }

    @Override
    protected Set<Integer> getOperations() {
        return sOperations;
    }

    @Override
    protected int getOperationSuccessMessage(int operation) {
        // operation must be a key of sOperationMessages. For any other value get returns null, and
        // unboxing that null throws NullPointerException.
        return sOperationMessages.get(operation);
    }

    @Override
    protected void onSaveInfo(RealEstateInfo processingInfo) {
        // set original (not processing) attributes to processing real estate info
        processingInfo.id = mOriginalRealEstateInfo.id;
        processingInfo.title = mOriginalRealEstateInfo.title;
        processingInfo.createdAt = mOriginalRealEstateInfo.createdAt;

        // The URIs describe the grid as it is now. mDescriptorsToDelete holds the descriptors
        // removed through onRemoveImage, and both are handed over in the same call.
        List<Uri> imageUris = mPhotoGridAdapter.getImageUris();
        mRealtyManager.updateRealtyApplicationAsync(processingInfo, imageUris, mDescriptorsToDelete);
    }

    @Override
    protected void onDeleteInfoButtonClick() {
        // display confirm dialog to user
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.delete_realty_application_confirm);

        // One listener serves both buttons and tells them apart by the which argument.
        final DeleteRealtyApplicationDialogCallback callback = new DeleteRealtyApplicationDialogCallback();

        builder.setPositiveButton(R.string.ok, callback)
                .setNegativeButton(R.string.cancel, callback);

        final AlertDialog alertDialog = builder.create();

        alertDialog.show();
    }

    /**
     * Special callback for delete realty application button query
     * that handle results of user choice
     *
     **/
    private class DeleteRealtyApplicationDialogCallback implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the positive button deletes. The negative button does nothing beyond the dialog
            // closing.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // if user click ok
                mRealtyManager.deleteRealtyApplicationAsync(mOriginalRealEstateInfo.id);
            }
        }
    }

    /**
     * Fills the form from the loaded record. The inherited apply calls for estate type, lease
     * period and garage type run before any spinner choice is set. After that, only the branch for
     * the record's estate type fills its type-specific fields.
     */
    private void bindRealEstateInfoWithView() {

        applyEstateTypeAndDealType(mOriginalRealEstateInfo.estateType, mOriginalRealEstateInfo.dealType);
        applyLeasePeriod(mOriginalRealEstateInfo.leasePeriod);
        applyGarageType(mOriginalRealEstateInfo.garageType);

        // bind type and deal type choice
        setChoice(mEstateTypeSpinner, RealtyEnumNames.ESTATE_TYPES, mOriginalRealEstateInfo.estateType);
        setChoice(mDealTypeSpinner, RealtyEnumNames.DEAL_TYPES, mOriginalRealEstateInfo.dealType);

        if (mOriginalRealEstateInfo.estateType == RealEstateInfo.EstateType.FLAT) {
            setChoice(mFlatRoomCountSpinner, mRoomCountPairs, mOriginalRealEstateInfo.roomCount);
            // can be null choose
            if (mOriginalRealEstateInfo.leasePeriod != null)
                setChoice(mFlatLeasePeriodSpinner, RealtyEnumNames.LEASE_PERIODS, mOriginalRealEstateInfo.leasePeriod);
            setChoice(mFlatFloorSpinner, mFlatFloorPairs, mOriginalRealEstateInfo.floor);
            setChoice(mFlatFloorCountSpinner, mFlatFloorPairs, mOriginalRealEstateInfo.floorCount);
            setChoice(mFlatTypeSpinner, RealtyEnumNames.FLAT_TYPES, mOriginalRealEstateInfo.flatType);
            setChoice(mFlatMaterialSpinner, RealtyEnumNames.FLAT_MATERIALS, mOriginalRealEstateInfo.flatMaterial);
        } else if (mOriginalRealEstateInfo.estateType == RealEstateInfo.EstateType.COTTAGE) {
            setChoice(mCottageTypeSpinner, RealtyEnumNames.COTTAGE_TYPES, mOriginalRealEstateInfo.cottageType);
            setChoice(mCottageFloorCountSpinner, mCottageFloorPairs, mOriginalRealEstateInfo.floorCount);
            setChoice(mCottageMaterialSpinner, RealtyEnumNames.COTTAGE_MATERIALS, mOriginalRealEstateInfo.cottageMaterial);
            if (mOriginalRealEstateInfo.leasePeriod != null)
                setChoice(mCottageLeasePeriodSpinner, RealtyEnumNames.LEASE_PERIODS, mOriginalRealEstateInfo.leasePeriod);
            setChoice(mCottageDistanceSpinner, mDistanceToTownPairs, mOriginalRealEstateInfo.distanceFromCity);
            mCottageLandAreaEditText.setText(mOriginalRealEstateInfo.landArea + "");
        } else if (mOriginalRealEstateInfo.estateType == RealEstateInfo.EstateType.STEAD) {
            setChoice(mSteadTypeSpinner, RealtyEnumNames.STEAD_TYPES, mOriginalRealEstateInfo.steadType);
            setChoice(mSteadDistanceSpinner, mDistanceToTownPairs, mOriginalRealEstateInfo.distanceFromCity);
            // A stead's area goes into the shared estate-area field. The generic estateArea write
            // below skips STEAD so that it does not overwrite this value.
            mEstateAreaEditText.setText(mOriginalRealEstateInfo.steadArea + "");
        } else if (mOriginalRealEstateInfo.estateType == RealEstateInfo.EstateType.GARAGE) {
            setChoice(mGarageTypeSpinner, RealtyEnumNames.GARAGE_TYPES, mOriginalRealEstateInfo.garageType);
            // The boolean is mapped to 1 or 0 because mBooleanPairs is searched by int value.
            int secured = mOriginalRealEstateInfo.secured ? 1 : 0;
            setChoice(mGarageSecureSpinner, mBooleanPairs, secured);
            // Material and car-place type exclude each other, so only the spinner that matches the
            // garage subtype is set.
            if (mOriginalRealEstateInfo.garageType == RealEstateInfo.GarageType.GARAGE)
                setChoice(mGarageMaterialSpinner, RealtyEnumNames.GARAGE_MATERIALS, mOriginalRealEstateInfo.garageMaterial);
            else if (mOriginalRealEstateInfo.garageType == RealEstateInfo.GarageType.CAR_PLACE)
                setChoice(mCarPlaceTypeSpinner, RealtyEnumNames.CAR_PLACE_TYPES, mOriginalRealEstateInfo.carPlaceType);
        } else if (mOriginalRealEstateInfo.estateType == RealEstateInfo.EstateType.COMMERCE) {
            setChoice(mCommerceTypeSpinner, RealtyEnumNames.COMMERCE_TYPES, mOriginalRealEstateInfo.commerceType);
            mCommerceTitleEditText.setText(mOriginalRealEstateInfo.commerceTitle);
        }

        if (mOriginalRealEstateInfo.estateType != RealEstateInfo.EstateType.STEAD)
            mEstateAreaEditText.setText(mOriginalRealEstateInfo.estateArea + "");

        // Matches by city id against mRealtyCities, so that field must already hold the loaded
        // list.
        setCityChoice(mCitySpinner, mOriginalRealEstateInfo.city);

        mAddressEditText.setText(mOriginalRealEstateInfo.address);
        mDescriptionEditText.setText(mOriginalRealEstateInfo.description);
        final int price = mOriginalRealEstateInfo.price;
        mPriceEditText.setText(price + "");
        mPhoneEditText.setText(mOriginalRealEstateInfo.phone);

        // The admin comment is shown only in the REVIEW state. In every other state the view is
        // hidden.
        if (mOriginalRealEstateInfo.applicationState == RealEstateInfo.ApplicationState.REVIEW) {
            // bind admin comment if it's present
            mAdminCommentTextView.setText(mOriginalRealEstateInfo.administratorComment);
        } else {
            mAdminCommentTextView.setVisibility(View.GONE);
        }

        // if application is active
        if (mOriginalRealEstateInfo.applicationState == RealEstateInfo.ApplicationState.ACCEPTED ||
                mOriginalRealEstateInfo.applicationState == RealEstateInfo.ApplicationState.REMOVE) {
            // ACCEPTED and REMOVE records show the active notice and become read-only. Any other
            // state hides the notice, so a rebind also clears an earlier one.
            mApplicationActiveTextView.setVisibility(View.VISIBLE);
            disableViews();
        } else {
            mApplicationActiveTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Makes the form read-only. The type clear buttons and the save button are hidden, every mimic
     * spinner and edit text is disabled, and the photo grid stops accepting edits.
     */
    private void disableViews() {
        mClearEstateTypeButton.setVisibility(View.GONE);
        mClearDealTypeButton.setVisibility(View.GONE);
        mEstateTypeSpinner.setEnabled(false);
        mDealTypeSpinner.setEnabled(false);

        for (MimicSpinner mimicSpinner: mMimicSpinners)
            mimicSpinner.setEnabled(false);

        for (EditText editText: mEditTexts)
            editText.setEnabled(false);

        mSaveRealtyButton.setVisibility(View.GONE);
        mEditDummyView.setVisibility(View.GONE);

        // disable photos grid view
        mPhotoGridAdapter.setAllowsEdit(false);
        // hide photo grid when there are no photos to show
        if (!mPhotoGridAdapter.hasImages())
            mPhotosGridContainer.setVisibility(View.GONE);
    }

    /**
     * Looks the enum up in the name table. A negative index means no entry matched, and the
     * spinner then keeps its current choice.
     */
    private void setChoice(MimicSpinner spinner, RealtyEnumNames.EnumName<?>[] names, Enum<?> enm) {
        int choiceIndex = RealtyEnumNames.getIndex(names, enm);
        if (choiceIndex >= 0) spinner.setChoice(choiceIndex);
    }

    /**
     * Linear search for the first pair whose intValue equals value. For example, pairs with values
     * 1, 2 and 3 and a value of 3 select index 2. With no match, the spinner is left unchanged.
     */
    private void setChoice(MimicSpinner spinner, List<IntNamePair> names, int value) {
        int choiceIndex = -1;
        for (int i = 0, size = names.size(); i < size; ++i)
            if (names.get(i).intValue == value) {
                choiceIndex = i;
                break;
            }
        if (choiceIndex >= 0) spinner.setChoice(choiceIndex);
    }

    /**
     * Set given city id to city spinner
     */
    public void setCityChoice(MimicSpinner spinner, String cityId) {
        // Same first-match search over mRealtyCities, this time by id. A null cityId matches
        // nothing, and every loaded city needs a non-null id because equals is called on it.
        int choice = -1;
        for (int i = 0, size = mRealtyCities.size(); i < size; ++i)
            if (mRealtyCities.get(i).id.equals(cityId)) {
                choice = i;
                break;
            }
        if (choice >= 0) spinner.setChoice(choice);
    }

    private class SingleMyRealtyLoaderCallbacks implements
            LoaderManager.LoaderCallbacks<Pair<RealEstateInfo, List<RealtyCity>>> {

        @Override
        public Loader<Pair<RealEstateInfo, List<RealtyCity>>> onCreateLoader(int id, Bundle args) {
            Loader<Pair<RealEstateInfo, List<RealtyCity>>> loader = null;
            // Only SINGLE_MY_REALTY_LOADER_ID is handled. Any other id returns null.
            if (id == SINGLE_MY_REALTY_LOADER_ID) {
                String realtyId = getArguments().getString(KEY_REALTY_ID);
                loader = new SingleMyRealtyApplicationsLoader(getActivity(), mRealtyManager, realtyId);
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Pair<RealEstateInfo, List<RealtyCity>>> loader, Pair<RealEstateInfo, List<RealtyCity>> data) {
            handleOnLoadFinished(data);
            // Destroying the loader after the first result stops it from delivering again, so the
            // form is filled from the database only once.
            getLoaderManager().destroyLoader(SINGLE_MY_REALTY_LOADER_ID);
        }

        @Override
        public void onLoaderReset(Loader<Pair<RealEstateInfo, List<RealtyCity>>> loader) {}
    }

    /**
     * result.first is the record and result.second is the city list. An empty city list is treated
     * as a network failure and handed to onUnrecoverableError.
     */
    private void handleOnLoadFinished(Pair<RealEstateInfo, List<RealtyCity>> result) {
        mOriginalRealEstateInfo = result.first;
        mRealtyCities = result.second;

        if (mRealtyCities.isEmpty()) {
            mToastManager.showToast(R.string.toast_network_unavailable, Toast.LENGTH_LONG);
            onUnrecoverableError();
        } else {
            // Without a view, only the fields are stored and onViewCreated fills the form later.
            // onFragmentReady is called in both cases.
            if (getView() != null) {
                bindCitiesSpinner();
                // bind realty info after loading real estate info
                bindRealEstateInfoWithView();

                // set up adapter to have ability to update photo grid visibility
                // according to changes
                mPhotoGridAdapter.setImageDescriptors(mOriginalRealEstateInfo.copyImages());
                // handle photo grid initial visibility
                handlePhotoGridViewVisibility();
            }

            onFragmentReady();
        }
    }

    /**
     * Each finished image load redraws the grid. The redraw calls getBitmapForImageDescriptor
     * again, which can now return the loaded bitmap.
     */
    @Override
    public void onFinishLoad(IImageManager sender, ImageDescriptor imageDescriptor, Bitmap loadedBitmap) {
        // notify adapter that some bitmap is loaded
        mPhotoGridAdapter.notifyDataSetChanged();
    }

    @Override
    public Bitmap getBitmapForImageDescriptor(PhotoGridAdapter sender, ImageDescriptor imageDescriptor) {
        // Null descriptors and images that are not available yet both fall back to the bundled
        // placeholder, which is decoded from resources on every such call.
        Bitmap bitmap = null;
        if (imageDescriptor != null) {
            bitmap = mImageManager.loadImageBitmapFromCacheOrNetworkAsync(imageDescriptor);
        }
        // if the bitmap is not available yet then display some default image
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.all_bg_small);
        }
        return bitmap;
    }

    /**
     * The removal is recorded before the descriptor leaves the adapter. Grid visibility is then
     * recomputed for the new image count.
     */
    @Override
    public void onRemoveImage(PhotoGridAdapter sender, ImageDescriptor imageDescriptor) {
        // remember removed image to delete it on save
        mDescriptorsToDelete.add(imageDescriptor);
        // and remove it from adapter
        sender.removeImageDescriptor(imageDescriptor);

        handlePhotoGridViewVisibility();
    }
}
