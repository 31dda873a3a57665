/*
 * Shows a pager of images, lets the user save the current one, and coordinates with the
 * application-wide image manager. onAttach reads the arguments stored by newInstance and
 * subscribes to save events until onDetach. Load events are subscribed only while the view exists,
 * from onViewCreated to onDestroyView. The pager asks getBitmapForPosition for each page, which
 * starts a cache-or-network load and returns either what the manager hands back or a placeholder.
 * When a load succeeds the pager is refreshed, so pages rebind and ask again. Save callbacks
 * switch to the UI thread to refresh the menu and show a toast.
 */
package ru.ralvodex.myugra.gallery;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ru.ralvodex.myugra.IManagerFactory;
import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.base.BaseFragment;
import ru.ralvodex.myugra.entities.ImageDescriptor;
import ru.ralvodex.myugra.image.IImageManager;
import ru.ralvodex.myugra.utils.Debug;

public class GalleryFragment extends BaseFragment implements
        GalleryPagerAdapter.IImagesPagerAdapterListener,
        IImageManager.OnLoadListener,
        IImageManager.OnSaveListener {

    /**
     * The hosting activity looks up an existing instance by this tag before creating a new one.
     */
    public static final String TAG = GalleryFragment.class.getSimpleName();

    private static final String KEY_IMAGE_DESCRIPTORS = "imageDescriptors";
    private static final String KEY_LEFT_INFO = "leftInfo";
    private static final String KEY_RIGHT_INFO = "rightInfo";

    private GalleryView mView;

    private IImageManager mImageManager;

    private List<ImageDescriptor> mImageDescriptors;
    private String mLeftInfoText;
    private String mRightInfoText;

    /**
     * The values go into the arguments Bundle so they survive when the framework recreates the
     * fragment.
     */
    public static GalleryFragment newInstance(ArrayList<ImageDescriptor> imageDescriptors, String leftInfoText, String rightInfo) {
        GalleryFragment fragment = new GalleryFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(KEY_IMAGE_DESCRIPTORS, imageDescriptors);
        args.putString(KEY_LEFT_INFO, leftInfoText);
        args.putString(KEY_RIGHT_INFO, rightInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The application object must implement IManagerFactory, or this cast throws
        // ClassCastException.
        IManagerFactory managerFactory = (IManagerFactory) activity.getApplication();
        mImageManager = managerFactory.getImageManager();
        mImageManager.registerOnSaveListener(this);
        mImageDescriptors = getArguments().getParcelableArrayList(KEY_IMAGE_DESCRIPTORS);
        mLeftInfoText = getArguments().getString(KEY_LEFT_INFO);
        mRightInfoText = getArguments().getString(KEY_RIGHT_INFO);
        // Without this, the fragment receives none of the menu callbacks below.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onFragmentReady();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = new GalleryView(getActivity());

        // The listener is attached before the data is set, so pages built for the new descriptors
        // already ask this fragment for their bitmaps.
        mView.setPagerAdapterListener(this);
        mView.setGalleryInfo(mImageDescriptors, mLeftInfoText, mRightInfoText);

        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Paired with the unregister in onDestroyView, so load callbacks arrive only while the
        // view exists.
        mImageManager.registerOnLoadListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mImageManager.cleanupFragmentCache();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mImageManager.unregisterOnLoadListener(this);
        // Dropped so the fragment does not hold on to a destroyed view hierarchy.
        mView = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The save listener spans attach to detach, longer than the view, so save events are still
        // delivered while the view is being recreated.
        mImageManager.unregisterOnSaveListener(this);
        setHasOptionsMenu(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.gallery_fragment_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The save item stays disabled while any save is running. Each save callback calls
        // invalidateOptionsMenu, which runs this method again.
        boolean isSaving = mImageManager.isImageSavingActive();
        MenuItem saveImageMenuItem = menu.findItem(R.id.gallery_fragment_save_image_item);
        saveImageMenuItem.setEnabled(!isSaving);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.gallery_fragment_save_image_item) {
            saveImage();
        }
        // Returns true for every item, not only the save item.
        return true;
    }

    private void updateItems() {
        if (isAdded()) {
            mView.updatePager();
        }
    }

    private void saveImage() {
        // Saves whichever descriptor is under the pager's current page.
        ImageDescriptor currentImageDescriptor = mView.getCurrentImageDescriptor();
        mImageManager.saveImageToFile(currentImageDescriptor);
    }

    @Override
    public Bitmap getBitmapForPosition(GalleryPagerAdapter sender, ImageDescriptor imageDescriptor) {
        Bitmap result = null;
        if (imageDescriptor != null) {
            result = mImageManager.loadImageBitmapFromCacheOrNetworkAsync(imageDescriptor);
        }
        if (result == null) {
            result = BitmapFactory.decodeResource(getResources(), R.drawable.all_bg_big);
        }
        return result;
    }

    @Override
    public void onFinishLoad(IImageManager sender, ImageDescriptor descriptor, Bitmap bitmap) {
        // Only a non-null bitmap refreshes the pager. The adapter reports every item as changed,
        // so all live pages rebind and request their bitmaps again.
        mImageManager.cleanupFragmentCache();
        if (bitmap != null) {
            updateItems();
        } else {
            Debug.logMessage(this, "failed to load image " + descriptor);
        }
    }

    @Override
    public void onSaveImageStart(IImageManager sender) {
        // Wrapped so that the menu and the toast are touched on the UI thread, whichever thread
        // the manager calls from.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getActivity().invalidateOptionsMenu();
                mToastManager.showToast(R.string.save_image_start, Toast.LENGTH_SHORT);
            }
        });
    }

    @Override
    public void onSaveImageFinish(IImageManager sender, final String uriString) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getActivity().invalidateOptionsMenu();
                mToastManager.showToast(R.string.save_image_success, Toast.LENGTH_SHORT);

                // Asks the media scanner to index the saved path. The null MIME-type array and
                // null callback mean the type is not specified and no completion is reported.
                MediaScannerConnection.scanFile(
                        getActivity(),
                        new String[]{uriString},
                        null,
                        null);
            }
        });
    }

    @Override
    public void onSaveImageError(IImageManager sender) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getActivity().invalidateOptionsMenu();
                mToastManager.showToast(R.string.save_image_error, Toast.LENGTH_SHORT);
            }
        });
    }
}
