package ru.ralvodex.myugra.image;

import ru.ralvodex.myugra.entities.ImageDescriptor;
import ru.ralvodex.myugra.network.LowConnectionException;
import ru.ralvodex.myugra.network.NetworkUnavailableException;

/**
 * loadBitmap returns nothing, so a loaded bitmap reaches callers by another path. Failures are
 * reported only through the two checked exceptions.
 */
public interface IImageNetworkClient {

    /**
     * Loads bitmap for image descriptor from specific image url.
     *
     * @param imageDescriptor image descriptor to be loaded.
     * @param imageUrl specific image url, which will be used to load bitmap.
     * @param notify notify flag.
     * @throws ru.ralvodex.myugra.network.NetworkUnavailableException network is unavailable.
     * @throws ru.ralvodex.myugra.network.LowConnectionException connection is too slow to load bitmap.
     */
    void loadBitmap(ImageDescriptor imageDescriptor, String imageUrl, boolean notify)
            throws NetworkUnavailableException, LowConnectionException;
}
