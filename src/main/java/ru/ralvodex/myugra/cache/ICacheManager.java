package ru.ralvodex.myugra.cache;

import java.io.File;

import ru.ralvodex.myugra.entities.AudioDescriptor;
import ru.ralvodex.myugra.entities.ImageDescriptor;

/**
 * Reads and saves JSON strings by file name and resolves cache locations for image and audio
 * descriptors. Clearing the cache can be observed through ClearCacheListener.
 */
public interface ICacheManager {

    String readJsonFromFile(String filePath);

    void saveJsonToFile(String jsonString, String filePath);

    String readCityPackJsonString();

    void saveCityPackJsonString(String jsonString);

    String readPictureOfTheDayJsonString();

    void clearCachePictureOfTheDay();

    void savePictureOfTheDayJsonString(String jsonString);

    String readSplashImageDescriptorJsonString();

    void saveSplashImageDescriptorJsonString(String jsonString);

    boolean hasBitmapInCache(ImageDescriptor imageDescr);

    String getBitmapFilePath(ImageDescriptor imageDescr);

    /**
     * @see #getAudioFileFromCache(AudioDescriptor)
     */
    String getAudioFilePath(AudioDescriptor audioDescr);

    /**
     * Returns File instance with information about audio file from cache
     */
    File getAudioFileFromCache(AudioDescriptor audioDescr);

    /**
     * Counts the space occupied by the folder of the local cache program
     *
     * @return Occupied space in megabytes
     */
    float getCacheDirSizeInMegabytes();

    /**
     * deletes all files from application cache
     */
    void clearCacheDir();

    /**
     * Removes all files in the cache directory asynchronously
     */
    void clearCacheDirAsync();

    /**
     * Registers a listener to receive notifications, for example, about
     * The start and the end of cleaning the cache
     */
    void registerClearCacheListener(ClearCacheListener listener);

    /**
     * Unregisters a listener from receiving notifications,
     * such as about the start and the end of the cache clearing
     */
    void unregisterClearCacheListener(ClearCacheListener listener);

    /**
     * Both callbacks receive the manager that fired them, so one listener can serve several
     * managers. For each clear, start arrives before finish.
     */
    interface ClearCacheListener {

        void onCacheClearStart(ICacheManager cacheManager);

        void onCacheClearFinish(ICacheManager cacheManager);
    }
}
