/*
 * Shows the shared realty form in add mode and submits the entered info, together with the chosen
 * photos, as a new application. Before the form is usable it loads the city list through a
 * one-shot loader started in onAttach. A non-empty list is stored and bound to the spinner, and
 * then onFragmentReady runs. An empty or failed result shows a toast and calls
 * onUnrecoverableError. The base class reacts only to the operation codes listed in sOperations
 * and looks up each code's success toast in sOperationMessages.
 */
package ru.ralvodex.myugra.realty.add;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.Toast;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.entities.OperationResult;
import ru.ralvodex.myugra.entities.RealEstateInfo;
import ru.ralvodex.myugra.entities.RealtyCity;
import ru.ralvodex.myugra.entities.RealtyEnumNames;
import ru.ralvodex.myugra.realty.IRealtyManager;
import ru.ralvodex.myugra.realty.RealtyCitiesLoader;
import ru.ralvodex.myugra.realty.form.FormRealtyFragment;

/**
 * The lint hint is suppressed because sOperationMessages keeps Integer keys in a HashMap.
 */
@SuppressLint("UseSparseArrays")
public final class AddRealtyFragment extends FormRealtyFragment {

    public static final String TAG = AddRealtyFragment.class.getSimpleName();
    /**
     * Operation codes the base form should react to; here only OPERATION_ADD.
     */
    private static final Set<Integer> sOperations = new HashSet<>();
    /**
     * Maps each operation code to the string id of its success toast. getOperationSuccessMessage
     * unboxes the result of get, so a code missing from this map would throw a
     * NullPointerException there.
     */
    private static final Map<Integer, Integer> sOperationMessages;
    private static final int REALTY_CITIES_LOADER_ID = 1;
    private static final String KEY_ESTATE_TYPE = "estateType";

    static {
        // operation code 1: add realty application
        sOperations.add(IRealtyManager.OPERATION_ADD);

        sOperationMessages = new HashMap<>();
        sOperationMessages.put(IRealtyManager.OPERATION_ADD, R.string.toast_add_realty_application_success);
    }

    /**
     * The estate type travels in the arguments bundle rather than a field, so it survives the
     * fragment being recreated.
     */
    public static AddRealtyFragment newInstance(RealEstateInfo.EstateType estateType) {
        AddRealtyFragment addRealtyFragment = new AddRealtyFragment();

        Bundle arguments = new Bundle();
        arguments.putSerializable(KEY_ESTATE_TYPE, estateType);
        addRealtyFragment.setArguments(arguments);

        return addRealtyFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Read in onAttach so that mEstateType is already set when onViewCreated uses it.
        mEstateType = (RealEstateInfo.EstateType) getArguments().getSerializable(KEY_ESTATE_TYPE);

        // initLoader either starts the cities loader or reconnects to one that is still running;
        // its result goes to CitiesLoaderCallbacks.
        getLoaderManager().initLoader(REALTY_CITIES_LOADER_ID, null, new CitiesLoaderCallbacks());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Add mode shows no admin comment and no delete button, and onDeleteInfoButtonClick does
        // nothing here.
        mAdminCommentTextView.setVisibility(View.GONE);
        mDeleteRealtyButton.setVisibility(View.GONE);

        mSaveRealtyButton.setText(R.string.add_realty);

        // With no estate type the spinner keeps its default choice, but applyEstateTypeAndDealType
        // still runs, with null for both arguments.
        if (mEstateType != null) {
            mEstateTypeSpinner.setChoice(RealtyEnumNames.getIndex(RealtyEnumNames.ESTATE_TYPES, mEstateType));
        }
        applyEstateTypeAndDealType(mEstateType, null);
    }

    @Override
    protected Set<Integer> getOperations() {
        return sOperations;
    }

    @Override
    protected int getOperationSuccessMessage(int operation) {
        return sOperationMessages.get(operation);
    }

    @Override
    protected void onSaveInfo(RealEstateInfo info) {
        // The photo grid's image URIs are sent along with the form data in the same call.
        List<Uri> imageUris = mPhotoGridAdapter.getImageUris();
        mRealtyManager.addRealtyApplicationAsync(info, imageUris);
    }

    @Override
    protected void onDeleteInfoButtonClick() {

    }

    /**
     * A null or empty list counts as an error, just like a failed load.
     */
    private void handleOnLoadFinished(OperationResult<List<RealtyCity>> result) {
        if (result.resultObject != null && !result.resultObject.isEmpty()) {
            handleLoaderOk(result);
        } else {
            handleLoaderError(result);
        }
    }

    private void handleLoaderOk(OperationResult<List<RealtyCity>> result) {
        mRealtyCities = result.resultObject;

        // The load can finish before the view exists. The cities are stored either way, but the
        // spinner is bound only when a view is present.
        if (getView() != null) {
            bindCitiesSpinner();
        }
        onFragmentReady();
    }

    private void handleLoaderError(OperationResult<List<RealtyCity>> result) {
        // A toast and onUnrecoverableError follow only when checkAuthErrorFree returns true.
        if (checkAuthErrorFree(result)) {
            int errorMessageId;

            // server code 5: image too small
            if (result.serverCode == 5) {
                errorMessageId = R.string.toast_too_small_image;
            } else {
                // Any other failure takes its message from the client-side code.
                errorMessageId = OperationResult.getStringResourceForClientCode(result.clientCode);
            }
            mToastManager.showToast(errorMessageId, Toast.LENGTH_SHORT);
            onUnrecoverableError();
        }
    }

    private class CitiesLoaderCallbacks implements LoaderManager.LoaderCallbacks<OperationResult<List<RealtyCity>>> {

        @Override
        public Loader<OperationResult<List<RealtyCity>>> onCreateLoader(int id, Bundle args) {
            // An unknown id gets a null loader.
            Loader<OperationResult<List<RealtyCity>>> loader = null;

            if (id == REALTY_CITIES_LOADER_ID) {
                loader = new RealtyCitiesLoader(getActivity(), mRealtyManager);
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<OperationResult<List<RealtyCity>>> loader, OperationResult<List<RealtyCity>> data) {
            handleOnLoadFinished(data);
            // The loader is destroyed once its result is handled, so a later initLoader with this
            // id creates a new loader and loads again.
            getLoaderManager().destroyLoader(REALTY_CITIES_LOADER_ID);
        }

        @Override
        public void onLoaderReset(Loader<OperationResult<List<RealtyCity>>> loader) {

        }
    }
}
