package ru.ralvodex.myugra.image;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;

import ru.ralvodex.myugra.entities.ImageDescriptor;

/**
 * Contract shared by the image screens. Synchronous loaders return the bitmap or null when it
 * cannot be loaded. The Async variants return a cached bitmap at once, or null. On null the result
 * arrives later through OnLoadListener.onFinishLoad. The callback carries the descriptor so a
 * listener can ignore loads it did not request, as SingleImageFragment does. Saving reports
 * through OnSaveListener: onSaveImageStart, then either onSaveImageFinish with the file path or
 * onSaveImageError. Every register call is paired with an unregister by its callers:
 * SingleImageFragment in onDestroyView, SavingImageServce in onDestroy. A listener that is not
 * unregistered keeps receiving callbacks after its view or service is gone.
 */
public interface IImageManager {

    /**
     * Registers on save listener for receiving save action callbacks.
     *
     * @param listener on save listener to be registered.
     */
    void registerOnSaveListener(OnSaveListener listener);

    /**
     * Unregisters on save listener.
     *
     * @param listener on save listener to be unregistered.
     */
    void unregisterOnSaveListener(OnSaveListener listener);

    /**
     * Gets image saving status.
     *
     * @return <code>true</code> if image saving is active and <code>false</code> otherwise.
     */
    boolean isImageSavingActive();

    /**
     * Saves image of specified image descriptor to file.
     *
     * @param imageDescriptor image descriptor of image on save.
     */
    void saveImageToFile(
            ImageDescriptor imageDescriptor);

    /**
     * Copies image bitmap from specified {@code imageUri} to cache.
     *
     * @param contentResolver serve as a content resolver for loading image bitmap from specified image {@code uri}.
     * @param imageDescriptor image descriptor of bitmap on copy.
     * @param imageUri        image uri, which shall serve as bitmap source.
     */
    void copyImageBitmapFromUri(ContentResolver contentResolver,
                           ImageDescriptor imageDescriptor,
                           Uri imageUri);

    /**
     * Loads new image bitmap from specified {@code imageUri}.
     *
     * @param contentResolver serve as a content resolver for loading image bitmap from specified image {@code uri}.
     * @param imageUri      image uri, which shall serve as bitmap source.
     * @return image bitmap or null if such image could not be loaded.
     */
    Bitmap loadImageBitmapFromUri(ContentResolver contentResolver,
                                  Uri imageUri);

    /**
     * Loads new image bitmap from specified {@code resourceId} of drawable.
     *
     * @param resourceId  id of drawable resource, which shall serve as bitmap source.
     * @return image bitmap or null if such image could not be found.
     */
    Bitmap loadImageBitmapFromDrawable(int resourceId);


    /**
     * Loads image bitmap for specified {@code imageDescriptor} from cache.
     *
     * @param imageDescriptor image descriptor of entity image bitmap
     * @return image bitmap or null if such image was not found in cache
     */
    Bitmap loadImageBitmapFromCache(ImageDescriptor imageDescriptor);

    /**
     * Loads image bitmap for specified {@code imageDescriptor} from cache in asynchronously mode.
     *
     * The caller may receive a result through an {@code OnLoadListener}.
     *
     * @param imageDescriptor image descriptor of entity image bitmap
     * @return image bitmap or null if such image was not found in cache
     */
    Bitmap loadImageBitmapFromCacheAsync(ImageDescriptor imageDescriptor);

    /**
     * Loads avatar bitmap for specified {@code imageDescriptor} from cache if cache has bitmap for specified image descriptor
     * else avatar bitmap will be loaded from network in asynchronously mode.
     *
     * @param imageDescriptor image descriptor of entity image bitmap
     * @return avatar bitmap or null if such image was not found in cache.
     */
    Bitmap loadAvatarFromCacheOrNetworkAsync(ImageDescriptor imageDescriptor);

    /**
     * Loads image bitmap for specified {@code imageDescriptor} from cache if cache has bitmap for specified image descriptor
     * else image bitmap will be loaded from network.
     *
     * @param imageDescriptor image descriptor of entity image bitmap
     * @return image bitmap or null if such image could not be loaded.
     */
    Bitmap loadImageBitmapFromCacheOrNetwork(ImageDescriptor imageDescriptor);

    /**
     * Loads image bitmap for specified {@code imageDescriptor} from cache if cache has bitmap for specified image descriptor
     * else image bitmap will be loaded from network with image size according to the specified parameters.
     *
     * @param imageDescriptor image descriptor of entity image bitmap
     * @param fullSize should scale bitmap width to screen width or to predefined size
     * @param height current height of image view in pixels
     * @param width current width of image view in pixels
     * @return image bitmap or null if such image could not be loaded.
     */
    Bitmap loadImageBitmapFromCacheOrNetwork(ImageDescriptor imageDescriptor, boolean fullSize, int height, int width);

    /**
     * Loads image bitmap for specified {@code imageDescriptor} from cache if cache has bitmap for specified image descriptor
     * else image bitmap will be loaded from network in asynchronously mode.
     *
     * The caller may receive a result through an {@code OnLoadListener}.
     *
     * @param imageDescriptor image descriptor of entity image bitmap
     * @return image bitmap or null if such image was not found in cache
     */
    Bitmap loadImageBitmapFromCacheOrNetworkAsync(ImageDescriptor imageDescriptor);

    /**
     * Loads image bitmap for specified {@code imageDescriptor} from cache if cache has bitmap for specified image descriptor
     * else image bitmap will be loaded from network in asynchronously mode with image size according to the specified parameters.
     *
     * The caller may receive a result through an {@code OnLoadListener}.
     *
     * @param imageDescriptor image descriptor of entity image bitmap
     * @param fullSize should scale bitmap width to screen width or to predefined size
     * @param height image view height for scaling bitmap
     * @param width image view width for scaling bitmap
     * @return image bitmap or null if such image was not found in cache
     */
    Bitmap loadImageBitmapFromCacheOrNetworkAsync(ImageDescriptor imageDescriptor, boolean fullSize, int height, int width);

    /**
     * Registers on load listener for receiving load callbacks of asynchronously loaded images.
     *
     * @param listener on load listener to be registered.
     */
    void registerOnLoadListener(OnLoadListener listener);

    /**
     * Unregisters on load listener.
     *
     * @param listener on load listener to be unregistered.
     */
    void unregisterOnLoadListener(OnLoadListener listener);

    /**
     * Cleans up fragment cache.
     */
    void cleanupFragmentCache();

    /**
     * Callback for load image.
     */
    interface OnLoadListener {
        /**
         * Callback indicates that image bitmap is loaded.
         *
         * @param manager         image manager sender, from which callback is received.
         * @param imageDescriptor image descriptor associated with loaded image.
         * @param imageBitmap     loaded image bitmap.
         */
        void onFinishLoad(IImageManager manager,
                          ImageDescriptor imageDescriptor,
                          Bitmap imageBitmap);
    }

    /**
     * Callback for save image to file.
     */
    interface OnSaveListener {
        /**
         * Callback indicates that image saving started.
         *
         * @param manager image manager sender, from which callback is received.
         */
        void onSaveImageStart(
                IImageManager manager);

        /**
         * Callback indicates that image saving finished successfully to specified {@code filePath}.
         *
         * @param manager  image manager sender, from which callback is received.
         * @param filePath file path to created image.
         */
        void onSaveImageFinish(
                IImageManager manager,
                String filePath);

        /**
         * Callback indicates that image saving failed.
         *
         * @param manager image manager sender, from which callback is received.
         */
        void onSaveImageError(
                IImageManager manager);
    }
}
