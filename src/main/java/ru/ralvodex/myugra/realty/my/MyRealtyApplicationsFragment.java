/*
 * Shows the user's realty listings grouped under headers, and lets the user open one for editing
 * or start adding a new one of a chosen estate type. On attach it takes the realty and image
 * managers from the application, builds the adapter and starts a loader; when the result has no
 * auth error, it fills the adapter and marks the fragment ready. The adapter asks this fragment
 * for each row's bitmap, and the image manager calls back when an image finishes loading, which
 * refreshes the list. The image listener is registered in onViewCreated and removed in
 * onDestroyView, so it lasts as long as the view.
 */
package ru.ralvodex.myugra.realty.my;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.List;

import ru.ralvodex.myugra.IManagerFactory;
import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.base.BaseFragment;
import ru.ralvodex.myugra.entities.ImageDescriptor;
import ru.ralvodex.myugra.entities.OperationResult;
import ru.ralvodex.myugra.entities.RealEstateInfo;
import ru.ralvodex.myugra.entities.RealEstateInfoGroup;
import ru.ralvodex.myugra.entities.RealtyEnumNames;
import ru.ralvodex.myugra.image.IImageManager;
import ru.ralvodex.myugra.realty.IRealtyManager;
import ru.ralvodex.myugra.realty.MyRealtyApplicationsLoader;
import ru.ralvodex.myugra.realty.add.AddRealtyActivity;
import ru.ralvodex.myugra.realty.edit.EditRealtyActivity;

public final class MyRealtyApplicationsFragment extends BaseFragment
        implements AdapterView.OnItemClickListener, View.OnClickListener,
        IImageManager.OnLoadListener, RealEstateInfoGroupAdapter.ImageSource {


    public final static String TAG = MyRealtyApplicationsFragment.class.getSimpleName();
    private final static int MY_REALTY_LIST_LOADER_ID = 1;

    private IRealtyManager mRealtyManager;
    private IImageManager mImageManager;

    private ListView mListView;

    private Button mAddButton;


    private RealEstateInfoGroupAdapter mAdapter;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The application object must implement IManagerFactory, or this cast throws
        // ClassCastException.
        IManagerFactory managerFactory = (IManagerFactory) activity.getApplication();

        mRealtyManager = managerFactory.getRealtyManager();
        mImageManager = managerFactory.getImageManager();

        // The adapter is created before onCreateView so that the view and the loader callback both
        // use it.
        mAdapter = new RealEstateInfoGroupAdapter(this);

        // initLoader reuses an existing loader with this id instead of starting a new one, so
        // reattaching does not reload; results arrive through MyRealtyLoaderCallbacks.
        getLoaderManager().initLoader(MY_REALTY_LIST_LOADER_ID, null, new MyRealtyLoaderCallbacks());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.realty_type_list, container, false);

        mListView = (ListView) view.findViewById(R.id.realty_listview);
        mAddButton = (Button) view.findViewById(R.id.realty_add_button);

        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(this);
        mAddButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Image load callbacks refresh the adapter, so they are accepted only while the view
        // exists.
        mImageManager.registerOnLoadListener(this);

        View clearFilterButton = view.findViewById(R.id.realty_clear_filter_button);
        // The shared realty_type_list layout has a clear-filter button, which is hidden on this
        // screen.
        clearFilterButton.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Whenever the fragment leaves the foreground, the image manager's fragment cache is
        // cleared; rows fetch their bitmaps again through loadImageBitmap when they are next
        // bound.
        mImageManager.cleanupFragmentCache();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Unregistering here stops onFinishLoad from arriving after the list view is gone.
        mImageManager.unregisterOnLoadListener(this);

        mListView = null;
        mAddButton = null;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only info rows are enabled in the adapter, so a clicked position always holds a
        // RealEstateInfo and never a header string.
        if (parent.getId() == mListView.getId()) {
            RealEstateInfo realty = (RealEstateInfo) mAdapter.getItem(position);

            Intent intent = new Intent(getActivity(), EditRealtyActivity.class);
            // The edit screen reads the listing id under this extra key.
            intent.putExtra("ru.ralvodex.myugra.base.REALTY_ID", realty.id);
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View view) {
        final int viewId = view.getId();
        if (viewId == mAddButton.getId()) {
            onAddButtonClick();
        }
    }

    private void onAddButtonClick() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.city_choice_list_item,
                RealtyEnumNames.getStringArray(getActivity(), RealtyEnumNames.ESTATE_TYPES));
        DialogClickListenerImpl listener = new DialogClickListenerImpl();
        // Passing -1 means no item starts checked; tapping an item calls the listener with that
        // item's index.
        dialogBuilder.setSingleChoiceItems(adapter, -1, listener);

        AlertDialog dialog = dialogBuilder.create();
        // Styling goes on the dialog's list view, which exists only once create() has built the
        // dialog.
        dialog.getListView().setBackgroundColor(getResources().getColor(R.color.color06));
        int padding = getResources().getDimensionPixelSize(R.dimen.padding_large);
        dialog.getListView().setPadding(padding, padding, padding, padding);
        dialog.show();
    }

    @Override
    public void onFinishLoad(IImageManager sender, ImageDescriptor imageDescriptor, Bitmap bitmap) {
        // Any finished image refreshes the whole list, so visible rows are rebound and ask for
        // their bitmaps again.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public Bitmap getBitmapForPosition(RealEstateInfoGroupAdapter sender, ImageDescriptor imageDescriptor, int position) {
        return loadImageBitmap(imageDescriptor);
    }


    /**
     * Returns the manager's bitmap when it has one; otherwise it returns the bundled all_bg_small
     * placeholder, so a row never receives null. With a null descriptor, the manager is not asked
     * at all.
     */
    protected Bitmap loadImageBitmap(ImageDescriptor imageDescriptor) {
        Bitmap bitmap = null;
        if (imageDescriptor != null) {
            bitmap = mImageManager.loadImageBitmapFromCacheOrNetworkAsync(imageDescriptor);
        }
        if (bitmap == null) {
            // The placeholder is decoded anew on every call where no image is available.
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.all_bg_small);
        }

        return bitmap;
    }

    private void onAddRealtyTypeClick(RealEstateInfo.EstateType estateType) {
        Intent intent = new Intent(getActivity(), AddRealtyActivity.class);
        intent.putExtra("ru.ralvodex.myugra.base.ESTATE_TYPE", estateType);
        startActivity(intent);
    }


    private void handleLoaderResult(OperationResult<List<RealEstateInfoGroup>> result) {
        // Only when checkAuthErrorFree passes is the list filled; otherwise the adapter keeps its
        // previous rows and onFragmentReady is not called.
        if (checkAuthErrorFree(result)) {
            handleLoaderOk(result.resultObject);
        }
    }

    private void handleLoaderOk(List<RealEstateInfoGroup> result) {
        // getActivity() provides the Context the adapter uses to resolve group name resources.
        mAdapter.setRealEstateInfoGroups(getActivity(), result);

        onFragmentReady();
    }


    private class MyRealtyLoaderCallbacks implements LoaderManager.LoaderCallbacks<OperationResult<List<RealEstateInfoGroup>>> {
        @Override
        public Loader<OperationResult<List<RealEstateInfoGroup>>> onCreateLoader(int id, Bundle args) {
            Loader<OperationResult<List<RealEstateInfoGroup>>> loader = null;
            // Any other id yields a null loader.
            if (id == MY_REALTY_LIST_LOADER_ID)
                loader = new MyRealtyApplicationsLoader(getActivity(), mRealtyManager);

            return loader;
        }

        @Override
        public void onLoadFinished(Loader<OperationResult<List<RealEstateInfoGroup>>> loader, OperationResult<List<RealEstateInfoGroup>> data) {
            // Runs again whenever the loader delivers new data, which replaces all adapter rows.
            handleLoaderResult(data);
        }

        /**
         * Nothing is released on reset, and the adapter keeps the last groups.
         */
        @Override
        public void onLoaderReset(Loader<OperationResult<List<RealEstateInfoGroup>>> loader) {

        }
    }


    private class DialogClickListenerImpl implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // which indexes ESTATE_TYPES because the dialog adapter was built from that same
            // array; a negative which is not a list index and is skipped.
            if (which >= 0) {
                RealEstateInfo.EstateType estateType = (RealEstateInfo.EstateType) RealtyEnumNames.ESTATE_TYPES[which].value;
                onAddRealtyTypeClick(estateType);
            }
            // The dialog is closed whether or not a type was picked.
            dialog.dismiss();
        }
    }

}
