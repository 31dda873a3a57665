/*
 * Background loader that refreshes the splash descriptor. If a descriptor is known afterward, it
 * has the image manager fetch the bitmap from cache or network, which makes the image available
 * for later cached display.
 */
package ru.ralvodex.myugra.splash;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import ru.ralvodex.myugra.entities.ImageDescriptor;
import ru.ralvodex.myugra.image.IImageManager;

/**
 * класс загрузчика дескриптора для изображения на сплэш скрине.
 */
public final class SplashImageLoader extends AsyncTaskLoader<Boolean> {
    private final ISplashManager mSplashManager;
    private final IImageManager mImageManager;

    public SplashImageLoader(Context context, ISplashManager splashManager, IImageManager imageManager) {
        super(context);
        mSplashManager = splashManager;
        mImageManager = imageManager;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // Forces a load on every start, so each start repeats the network refresh.
        forceLoad();
    }

    @Override
    public Boolean loadInBackground() {
        mSplashManager.updateSplashImageIfPossible();
        // After a failed refresh this is still the previously cached descriptor, or null if there
        // never was one.
        ImageDescriptor descriptor = mSplashManager.getSplashImageDescriptor();
        if (descriptor != null) {
            mImageManager.loadImageBitmapFromCacheOrNetwork(descriptor);
        }
        // Returns true regardless of what happened, so the value carries no success information.
        return true;
    }
}
