/*
 * Shows the splash screen with the most recently cached splash image and starts a background
 * refresh. On attach it takes the shared splash and image managers from the application and starts
 * SplashImageLoader. On view creation it displays whatever descriptor is already known, reading
 * the bitmap only from the cache. onLoadFinished does nothing, so an image fetched by the refresh
 * is not shown by this fragment; it only fills the cache for a later display.
 */
package ru.ralvodex.myugra.splash;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import ru.ralvodex.myugra.IManagerFactory;
import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.entities.ImageDescriptor;
import ru.ralvodex.myugra.image.IImageManager;

public final class SplashFragment extends Fragment {
    private static final int SPLASH_IMAGE_LOADER_ID = 1;
    public static final String TAG = SplashFragment.class.getSimpleName();
    private ISplashManager mSplashManager;
    private IImageManager mImageManager;

    private int mAlternativeSplashBackgroundColor;

    private ImageView mSplashImageView;
    private FrameLayout mSplashBackground;

    public SplashFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Requires the application object to implement IManagerFactory, or this cast throws
        // ClassCastException.
        IManagerFactory managerFactory = ((IManagerFactory) activity.getApplication());
        mSplashManager = managerFactory.getSplashManager();
        mImageManager = managerFactory.getImageManager();
        // onCreateLoader uses mSplashManager and mImageManager, so they are assigned before the
        // loader is started.
        getLoaderManager().initLoader(SPLASH_IMAGE_LOADER_ID, null, new SplashImageLoaderCallbacks());
        // Applied only when a cached bitmap is shown; otherwise the layout's own background
        // remains.
        mAlternativeSplashBackgroundColor = activity.getResources().getColor(R.color.splash_background_color);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.splash_layout, container, false);

        mSplashImageView = (ImageView) view.findViewById(R.id.splash_image_view);
        mSplashBackground = (FrameLayout) view.findViewById(R.id.splash_image_background);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Null on a first run with nothing cached, in which case the default splash layout stays
        // as inflated.
        ImageDescriptor splashImageDescriptor = mSplashManager.getSplashImageDescriptor();
        if (splashImageDescriptor != null) {
            // Reads from the cache only, so no network access happens on the UI thread here.
            Bitmap bitmap = mImageManager.loadImageBitmapFromCache(splashImageDescriptor);
            if (bitmap != null) {
                mSplashBackground.setBackgroundColor(mAlternativeSplashBackgroundColor);
                mSplashImageView.setImageBitmap(bitmap);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mSplashImageView = null;
    }

    private class SplashImageLoaderCallbacks implements LoaderManager.LoaderCallbacks<Boolean> {

        @Override
        public Loader<Boolean> onCreateLoader(int id, Bundle args) {
            // Returns null for any ID other than SPLASH_IMAGE_LOADER_ID, the only ID this fragment
            // starts.
            Loader<Boolean> loader = null;
            if (id == SPLASH_IMAGE_LOADER_ID) {
                loader = new SplashImageLoader(SplashFragment.this.getActivity(), mSplashManager, mImageManager);
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Boolean> loader, Boolean data) {
        }

        @Override
        public void onLoaderReset(Loader<Boolean> loader) {
        }
    }
}
