/*
 * Holds the current splash image descriptor. It is seeded from a cached JSON string at
 * construction and replaced whenever a network refresh parses successfully. The raw response is
 * saved to the cache only after parsing succeeds, so a malformed response never overwrites the
 * cached copy. The field is volatile because SplashImageLoader writes it from a background thread
 * while SplashFragment reads it on the UI thread.
 */
package ru.ralvodex.myugra.splash;

import ru.ralvodex.myugra.cache.ICacheManager;
import ru.ralvodex.myugra.entities.ImageDescriptor;
import ru.ralvodex.myugra.entities.parser.ICatalogParser;
import ru.ralvodex.myugra.entities.parser.ParserException;
import ru.ralvodex.myugra.network.LowConnectionException;
import ru.ralvodex.myugra.network.NetworkUnavailableException;

/**
 * реализация логики обновления сплэш скрина.
 */
public final class DefaultSplashManager implements ISplashManager {
    private final ICatalogParser mCatalogParser;
    private final ISplashNetworkClient mNetworkClient;
    private final ICacheManager mCacheManager;
    /**
     * Null until a descriptor has been parsed from the cache or the network.
     */
    private volatile ImageDescriptor mSplashImageDescriptor;

    public DefaultSplashManager(ICatalogParser catalogParser, ISplashNetworkClient networkClient, ICacheManager cacheManager) {
        mCatalogParser = catalogParser;
        mNetworkClient = networkClient;
        mCacheManager = cacheManager;

        String jsonString = mCacheManager.readSplashImageDescriptorJsonString();
        // No cached string means the manager starts with a null descriptor.
        if (jsonString != null) {
            try {
                mSplashImageDescriptor = mCatalogParser.parseImageDescriptor(jsonString);
            } catch (ParserException e) {
                // содержимое кэша не разобрано, начинаем без дескриптора
            }
        }
    }

    @Override
    public void updateSplashImageIfPossible() {
        try {
            String responseString = mNetworkClient.getSplashImageDescriptor();
            // Parsing comes before saving: if it throws, both the field and the cache keep their
            // previous values.
            mSplashImageDescriptor = mCatalogParser.parseImageDescriptor(responseString);
            mCacheManager.saveSplashImageDescriptorJsonString(responseString);
        } catch (NetworkUnavailableException | LowConnectionException | ParserException e) {
            // не предпринимаем никаких действий, игнорируем ошибки
        }
    }

    @Override
    public ImageDescriptor getSplashImageDescriptor() {
        // May return a descriptor from an earlier run if the latest refresh failed.
        return mSplashImageDescriptor;
    }
}
