/*
 * Shows one image, named by a descriptor held in the fragment arguments, in a view that is the
 * inflated layout itself. When the view is created it registers with the shared image manager and
 * asks for the bitmap from cache or network; a cached bitmap is shown at once, otherwise the load
 * callback supplies it later. The registration lasts until the view is destroyed.
 */
package ru.ralvodex.myugra.image;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ru.ralvodex.myugra.IManagerFactory;
import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.base.BaseFragment;
import ru.ralvodex.myugra.entities.ImageDescriptor;

public final class SingleImageFragment extends BaseFragment
implements IImageManager.OnLoadListener {

    public static final String TAG = SingleImageFragment.class.getSimpleName();

    private static final String KEY_IMAGE = "image";

    private IImageManager mImageManager;

    /** Image descriptor for image, which shall be loaded. */
    private ImageDescriptor mImageDescriptor;

    private ImageView mImageView;

    public static SingleImageFragment newInstance(ImageDescriptor imageDescriptor) {
        SingleImageFragment fragment = new SingleImageFragment();
        Bundle args = new Bundle();
        // Kept in the arguments so the descriptor comes back with the fragment after recreation.
        args.putParcelable(KEY_IMAGE, imageDescriptor);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        IManagerFactory managerFactory = (IManagerFactory) activity.getApplication();
        mImageManager = managerFactory.getImageManager();
        mImageDescriptor = getArguments().getParcelable(KEY_IMAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout root must be an ImageView, or this cast fails.
        mImageView = (ImageView) inflater.inflate(R.layout.single_image_layout, container, false);
        return mImageView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered before the request so that a load finishing quickly still reaches this
        // fragment.
        mImageManager.registerOnLoadListener(this);

        // if bitmap is already in cache, then show it immediately
        Bitmap imageBitmap = mImageManager.loadImageBitmapFromCacheOrNetworkAsync(mImageDescriptor);
        if (imageBitmap != null) {
            mImageView.setImageBitmap(imageBitmap);
            onFragmentReady();
        } // else it will be handled with onFinishLoad() callback
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mImageManager.unregisterOnLoadListener(this);
    }

    @Override
    public void onFinishLoad(IImageManager sender, ImageDescriptor imageDescriptor, Bitmap imageBitmap) {
        // The listener sits on a shared manager, so callbacks can carry bitmaps for other
        // descriptors; only this fragment's image is shown.
        if (imageDescriptor.equals(mImageDescriptor)) {
            mImageView.setImageBitmap(imageBitmap);
            onFragmentReady();
        }
    }
}
