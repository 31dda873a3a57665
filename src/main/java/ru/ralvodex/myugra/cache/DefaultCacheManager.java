/*
 * Caches app data on the device: JSON strings go to temp files through AppUtils, image and audio
 * files live under the context cache directory, and that directory can be measured and wiped.
 * Every JSON save runs on its own new thread and locks this manager, the same monitor
 * readStringFromContextFile holds, so a read waits for a write that already has the lock. A read
 * issued right after a save may still run first. Asynchronous clearing runs on a cached thread
 * pool and posts its start and finish callbacks to the main looper.
 */
package ru.ralvodex.myugra.cache;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import ru.ralvodex.myugra.entities.AudioDescriptor;
import ru.ralvodex.myugra.entities.ImageDescriptor;
import ru.ralvodex.myugra.utils.AppUtils;
import ru.ralvodex.myugra.utils.Debug;

public final class DefaultCacheManager implements ICacheManager {

    /**
     * Equals 1,048,576 and turns byte totals into megabytes, for example 5,242,880 bytes becomes
     * 5.0.
     */
    private static final float BYTES_IN_MEGABYTE = 1024f * 1024f;

    private static final String CITY_PACK_FILENAME = "city_pack.json";
    private static final String SPLASH_IMAGE_DESCRIPTOR_FILENAME = "splash_image_descriptor.json";

    private static final String PICTURE_DAY_FILENAME = "picture.json";

    /**
     * String key, for saving and getting files related to magazines, in local storage
     */
    public static final String MAGAZINES_FILENAME = "magazines";

    /**
     * String key, for saving and getting files related to reports, in local storage
     */
    public static final String REPORTS_FILENAME = "reports";


    /**
     * Bound to the main looper, so anything posted through it, including listener callbacks, runs
     * on the UI thread.
     */
    private final Handler mUiHandler;
    /**
     * Used only by clearCacheDirAsync; JSON saves start their own threads instead.
     */
    private final Executor mExecutor;

    private final Context mContext;

    /**
     * A plain ArrayList that the notify methods iterate on the main thread, so adding or removing
     * listeners from inside a callback changes it during that loop.
     */
    private final List<ClearCacheListener> mClearCacheListeners;

    public DefaultCacheManager(Context context) {
        mContext = context;
        mExecutor = Executors.newCachedThreadPool();
        mUiHandler = new Handler(Looper.getMainLooper());
        mClearCacheListeners = new ArrayList<>();
    }

    /**
     * Resolves the name with getFileStreamPath, the app's private files area, and deletes the file
     * there if one exists.
     */
    private void clearOldData() {
        deleteFile(PICTURE_DAY_FILENAME);
    }

    /**
     * Two saves to the same file can take the lock in either order, because starting the threads
     * does not fix the order in which they acquire it. IOExceptions are only printed and the
     * caller is never told.
     */
    private void saveStringAsync(final String source, final String fileName) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (DefaultCacheManager.this) {
                    try {
                        File file = AppUtils.getTempFile(mContext, fileName);
                        AppUtils.writeRaw(file, source);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    @Override
    public String readJsonFromFile(String fileName) {
        return readStringFromContextFile(fileName);
    }

    @Override
    public void saveJsonToFile(String jsonString, String fileName) {
        saveStringAsync(jsonString, fileName);
    }

    @Override
    public String readCityPackJsonString() {
        return readStringFromContextFile(CITY_PACK_FILENAME);
    }

    @Override
    public void saveCityPackJsonString(String jsonString) {
        saveStringAsync(jsonString, CITY_PACK_FILENAME);
    }

    @Override
    public String readPictureOfTheDayJsonString() {
        return readStringFromContextFile(PICTURE_DAY_FILENAME);
    }

    @Override
    public void clearCachePictureOfTheDay() {
        clearOldData();
    }

    @Override
    public void savePictureOfTheDayJsonString(String jsonString) {
        saveStringAsync(jsonString, PICTURE_DAY_FILENAME);
    }

    @Override
    public String readSplashImageDescriptorJsonString() {
        return readStringFromContextFile(SPLASH_IMAGE_DESCRIPTOR_FILENAME);
    }

    @Override
    public void saveSplashImageDescriptorJsonString(String jsonString) {
        saveStringAsync(jsonString, SPLASH_IMAGE_DESCRIPTOR_FILENAME);
    }

    @Override
    public boolean hasBitmapInCache(ImageDescriptor descriptor) {
        // Building the path also creates the descriptor's folder, so a mere existence check can
        // leave empty directories behind.
        String path = getBitmapFilePath(descriptor);
        File file = new File(path);
        return file.exists();
    }

    @Override
    public String getBitmapFilePath(ImageDescriptor descriptor) {
        return getCacheFilePath(mContext, descriptor.path, descriptor.fileName);
    }

    @Override
    public String getAudioFilePath(AudioDescriptor descriptor) {
        // Uses the same cache-directory layout as getBitmapFilePath.
        String result = getCacheFilePath(mContext, descriptor.path, descriptor.fileName);
        Debug.logMessage(this, "getAudioFilePath : " + result);
        return result;
    }

    @Override
    public File getAudioFileFromCache(AudioDescriptor descriptor) {
        String filePath = getAudioFilePath(descriptor);
        // Returns a File for the path without checking whether it exists.
        return getFileFromDiskCache(filePath);
    }

    @Override
    public float getCacheDirSizeInMegabytes() {
        File cacheDir = mContext.getCacheDir();
        long sizeInBytes = getFolderSize(cacheDir);
        // Float division, so 1,572,864 bytes gives 1.5.
        return sizeInBytes / BYTES_IN_MEGABYTE;
    }

    @Override
    public void clearCacheDir() {
        // deleteDir removes the cache directory itself along with its contents, and its boolean
        // result is ignored here.
        deleteDir(mContext.getCacheDir());
    }

    @Override
    public void clearCacheDirAsync() {
        // Runs on a pool thread. Both notifications are posted to the same main-thread handler, so
        // listeners always receive start before finish, even though deletion happens between the
        // two posts on the worker thread.
        class ClearCacheDir implements Runnable {
            @Override
            public void run() {
                notifyClearStart();
                clearCacheDir();
                notifyClearFinish();
            }
        }
        mExecutor.execute(new ClearCacheDir());
    }

    @Override
    public void registerClearCacheListener(ClearCacheListener listener) {
        mClearCacheListeners.add(listener);
    }

    @Override
    public void unregisterClearCacheListener(ClearCacheListener listener) {
        mClearCacheListeners.remove(listener);
    }

    private File getFileFromDiskCache(String filePath) {
        return new File(filePath);
    }

    /**
     * With a cache dir of /c, filePath img/a and fileName b.png, this creates /c/img/a and returns
     * /c/img/a/b.png.
     */
    private static String getCacheFilePath(Context context, String filePath, String fileName) {
        String result = context.getCacheDir().getPath() + File.separator + filePath;
        AppUtils.createPathIfNeed(result);
        return result + File.separator + fileName;
    }

    /**
     * Returns null when the file cannot be opened or read. The stream is closed in finally whether
     * or not reading succeeded.
     */
    private synchronized String readStringFromContextFile(String fileName) {
        File file = AppUtils.getTempFile(mContext, fileName);
        InputStream is = null;
        String result = null;
        try {
            is = new BufferedInputStream(new FileInputStream(file));
            result = AppUtils.readStringFromInputStream(is);
        } catch (IOException ioException) {
            ioException.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE, which replaces any existing file. IOExceptions are
     * swallowed, so a failed write leaves no trace.
     */
    private void saveStringToContextFile(String stringSource, String fileName) {
        OutputStream outputStream = null;
        try {
            outputStream = mContext.openFileOutput(fileName, 0);
            AppUtils.writeStringToOutputStream(outputStream, stringSource);
        } catch (IOException e) {
            // TODO обработать ошибку
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    //TODO обработать ошибку
                }
            }
        }
    }

    private void deleteFile(String fileName) {
        if (mContext != null) {
            File file = mContext.getFileStreamPath(fileName);
            if (file != null) {
                file.delete();
            }
        }
    }

    /**
     * Recursively adds the length of every plain file and descends into each subdirectory, so the
     * total covers only file contents.
     */
    private static long getFolderSize(File folder) {
        long length = 0;
        for (File file : folder.listFiles()) {
            if (file.isFile())
                length += file.length();
            else
                length += getFolderSize(file);
        }
        return length;
    }

    /**
     * Posting rather than calling directly lets the worker thread notify while listeners still run
     * on the UI thread.
     */
    private void notifyClearStart() {
        class ClearStart implements Runnable {
            @Override
            public void run() {
                for (ClearCacheListener clearCacheListener : mClearCacheListeners)
                    clearCacheListener.onCacheClearStart(DefaultCacheManager.this);
            }
        }

        mUiHandler.post(new ClearStart());
    }

    private void notifyClearFinish() {
        class ClearFinish implements Runnable {
            @Override
            public void run() {
                for (ClearCacheListener clearCacheListener : mClearCacheListeners)
                    clearCacheListener.onCacheClearFinish(DefaultCacheManager.this);
            }
        }

        mUiHandler.post(new ClearFinish());
    }

    /**
     * Works depth-first: children are deleted before their parent, because File.delete only
     * removes a directory once it is empty. Called on a plain file, it skips the loop and deletes
     * the file. The returned value reflects only the top-level delete.
     */
    private static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                File childFile = new File(dir, children[i]);
                deleteDir(childFile);
            }
        }
        return dir.delete(); // The directory is empty now and can be deleted.
    }
}
