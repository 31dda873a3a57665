/*
 * Loads bitmaps for image descriptors through layered lookups: a per-screen map of finished
 * results, an LRU memory cache sized to a third of the heap, the file cache reached through
 * ICacheManager, and the network client, which writes into that cache file. Async requests run on
 * one worker thread whose queue hands out the newest task first. Results are posted back through a
 * Handler, which fills both memory layers, releases the descriptor from the pending set and
 * notifies load listeners. One static lock makes every blocking cache-or-network load run one at a
 * time. Saving to Downloads and decoding from content URIs use the same power-of-two downscaling.
 */
package ru.ralvodex.myugra.image;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.LruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import ru.ralvodex.myugra.cache.ICacheManager;
import ru.ralvodex.myugra.entities.ImageDescriptor;
import ru.ralvodex.myugra.network.AbsNetworkClient;
import ru.ralvodex.myugra.network.LowConnectionException;
import ru.ralvodex.myugra.network.NetworkUnavailableException;
import ru.ralvodex.myugra.utils.AppUtils;
import ru.ralvodex.myugra.utils.Debug;

/**
 * Основная реализация {@link IImageManager}
 * Для обращения к файловому кэшу использует {@link ru.ralvodex.myugra.cache.ICacheManager}.
 * Первоначально обращается к памяти приложения {@link MemoryCache}, если изображение там отсутствует -
 * обращается к файловому кэшу, если изображение отсутствует там - обращается к серверу
 */
@SuppressWarnings("unused")
public final class DefaultImageManager implements IImageManager {

    /**
     * Максимальный размер очереди запросов на загрузку изображений с сервера
     */
    private static final int MAX_QUEUE_SIZE = 7;
    /**
     * Used both to turn maxMemory into kilobytes and in MemoryCache.sizeOf, so the cache limit and
     * the entry sizes share one unit.
     */
    private static final int BYTES_IN_KILOBYTE = 1024;
    private static final int MEMORY_PART = 3;
    /**
     * Avatar target is the display size divided by this, e.g. 1080x1920 gives 270x480.
     */
    private static final int REDUCTION_RATE = 4;
    public static final int MAX_SIZE_AVATAR_ROUNDED_IMG = 100;
    public static final int MAX_SIZE_AVATAR_IMG = 700;
    /**
     * Static, so every manager instance shares this monitor and their blocking loads exclude each
     * other.
     */
    private static final Object[] LOCK = new Object[0];
    private final IImageNetworkClient mNetworkClient;
    private final ICacheManager mCacheManager;
    /**
     * Load listeners are only iterated inside Handler-posted code; save listeners are iterated on
     * both the calling thread and the worker thread.
     */
    private final List<OnLoadListener> mOnLoadListeners;
    private final List<OnSaveListener> mOnSaveListeners;
    /**
     * Descriptors with a queued or running async load; it is filled on the calling thread and
     * emptied on the Handler thread, and it keeps repeated calls for the same image from queueing
     * duplicates.
     */
    private final Set<ImageDescriptor> mPendingDescriptors;
    private final ThreadPoolExecutor mExecutor;
    private final Handler mHandler;
    private boolean mIsSavingImage;
    private final int mDeviceWidth;
    private final int mDeviceHeight;
    private final int mAvatarWidth;
    private final int mAvatarHeight;
    private final Resources mResources;
    private final MemoryCache mMemoryCache;
    /**
     * Keeps every finished result, null included, until cleanupFragmentCache; it has no size bound
     * and is checked before the LRU cache.
     */
    private final Map<ImageDescriptor, Bitmap> mImageDescriptorsToBitmap;

    /**
     * Needed because LifoQueue is created as a raw type.
     */
    @SuppressWarnings("unchecked")
    public DefaultImageManager(Context context, IImageNetworkClient networkClient, ICacheManager cacheManager) {
        mNetworkClient = networkClient;
        mCacheManager = cacheManager;
        mOnLoadListeners = new ArrayList<>();
        mOnSaveListeners = new ArrayList<>();
        mPendingDescriptors = new HashSet<>();
        // One core and one maximum thread, so tasks run strictly one by one; LifoQueue.offer puts
        // each new task at the head, so the latest request is served first.
        mExecutor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.MINUTES, new LifoQueue());
        // Binds to the constructing thread's Looper, so construct on a thread that has one; every
        // completion callback runs there.
        mHandler = new Handler();
        mIsSavingImage = false;
        DisplayMetrics deviceDisplayMetrics = AppUtils.getDeviceDisplayMetrics(context);
        mDeviceWidth = deviceDisplayMetrics.widthPixels;
        mDeviceHeight = deviceDisplayMetrics.heightPixels;
        mAvatarWidth = deviceDisplayMetrics.widthPixels / REDUCTION_RATE;
        mAvatarHeight = deviceDisplayMetrics.heightPixels / REDUCTION_RATE;
        mResources = context.getResources();
        // E.g. a 256 MB heap gives 262144 KB and a cache of 87381 KB.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / BYTES_IN_KILOBYTE);
        int cacheSize = maxMemory / MEMORY_PART;
        mMemoryCache = new MemoryCache(cacheSize);
        mImageDescriptorsToBitmap = new HashMap<>();
    }

    @Override
    public Bitmap loadImageBitmapFromCache(ImageDescriptor descriptor) {
        // Reads the file cache only and never touches the network; a missing or undecodable file
        // yields null from BitmapFactory.
        String filePath = mCacheManager.getBitmapFilePath(descriptor);
        return decodeBitmapFromFile(filePath, mDeviceWidth, mDeviceHeight);
    }

    @Override
    public Bitmap loadImageBitmapFromDrawable(int drawableId) {
        return BitmapFactory.decodeResource(mResources, drawableId);
    }

    @Override
    public Bitmap loadImageBitmapFromCacheAsync(final ImageDescriptor descriptor) {
        // Returns at once: null means a load is queued or already pending, and the bitmap later
        // arrives through onFinishLoad.
        Bitmap bitmap = mImageDescriptorsToBitmap.get(descriptor);
        if (bitmap == null) {
            bitmap = mMemoryCache.get(descriptor);
                if (bitmap == null && !mPendingDescriptors.contains(descriptor)) {
                    mPendingDescriptors.add(descriptor);
                    class LoadImageBitmap implements Runnable {

                        @Override
                        public void run() {
                            final Bitmap bitmap = loadImageBitmapFromCache(descriptor);
                            notifyAboutFinishLoad(descriptor, bitmap);
                        }
                    }

                    mExecutor.execute(new LoadImageBitmap());
                }
        }
        return bitmap;
    }

    @Override
    public Bitmap loadImageBitmapFromCacheOrNetwork(final ImageDescriptor descriptor) {
        // Blocks on file and network I/O and on the shared lock, so call it from a background
        // thread; note the height-then-width argument order.
        return loadImageBitmapFromCacheOrNetwork(descriptor, false, mDeviceHeight, mDeviceWidth);
    }

    @Override
    public Bitmap loadAvatarFromCacheOrNetworkAsync(final ImageDescriptor descriptor) {
        Debug.logMessage("loadAvatarFromCacheOrNetworkAsync", "descriptor=" + descriptor);
        // A null descriptor returns null without queueing anything.
        return descriptor == null ? null : loadImageBitmapFromCacheOrNetworkAsync(descriptor, false, mAvatarHeight, mAvatarWidth);
    }

    @Override
    public Bitmap loadImageBitmapFromCacheOrNetworkAsync(final ImageDescriptor descriptor) {
        Debug.logMessage("loadImageBitmapFromCacheOrNetworkAsync", "descriptor=" + descriptor);
        return descriptor == null ? null : loadImageBitmapFromCacheOrNetworkAsync(descriptor, false, mDeviceHeight, mDeviceWidth);
    }

    @Override
    public Bitmap loadImageBitmapFromCacheOrNetworkAsync(final ImageDescriptor descriptor, final boolean fullSize, final int height, final int width) {
        // A full-size request skips both memory layers, but its result is still stored in them by
        // notifyAboutFinishLoad.
        Bitmap bitmap = fullSize ? null : mImageDescriptorsToBitmap.get(descriptor);
        if (bitmap == null) {
            bitmap = fullSize ? null : mMemoryCache.get(descriptor);
            if (bitmap == null && !mPendingDescriptors.contains(descriptor)) {
                mPendingDescriptors.add(descriptor);
                // A named local class, so the trimming loop can recognise its own tasks with
                // instanceof and read their descriptor.
                class LoadImageBitmapFromCacheOrNetwork implements Runnable {
                    private final ImageDescriptor mDescriptor = descriptor;

                    @Override
                    public void run() {
                        // Отбрасываем самые старые запросы, если очередь переполнена
                        while (mExecutor.getQueue().size() > MAX_QUEUE_SIZE) {
                            final Runnable removed = mExecutor.getQueue().remove();
                            if (removed instanceof LoadImageBitmapFromCacheOrNetwork) {
                                // The descriptor is released on the Handler thread, like every
                                // other change to the pending set, so a later call can queue it
                                // again.
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mPendingDescriptors.remove(((LoadImageBitmapFromCacheOrNetwork) removed).mDescriptor);
                                    }
                                });
                            }
                        }
                        Bitmap bitmap = loadImageBitmapFromCacheOrNetwork(descriptor, fullSize, height, width);
                        notifyAboutFinishLoad(descriptor, bitmap);
                    }
                }
                mExecutor.execute(new LoadImageBitmapFromCacheOrNetwork());
            }
        }
        return bitmap;
    }

    /**
     * Decodes the URI content downscaled toward 700x700 and re-encodes it in memory: PNG at
     * quality 100 or JPEG at quality 80; any other MIME type leaves the byte buffer empty. The
     * finally block closes the returned ByteArrayInputStream, but closing that class has no
     * effect, so it stays readable.
     */
    public static InputStream compressBitmap(ContentResolver contentResolver, Uri uri, String imageMIMEType) {
        InputStream imageStream = null;
        Rect rect = new Rect();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            imageStream = contentResolver.openInputStream(uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(imageStream, rect, options);
            if (imageStream != null) imageStream.close();
            // The bounds-only pass consumed the stream, so a fresh one is opened for the real
            // decode.
            imageStream = contentResolver.openInputStream(uri);

            // E.g. a 4000x3000 image: factor 2 gives 2000x1500, factor 4 gives 1000x750, and both
            // still exceed 700, so the factor becomes 8, giving 500x375.
            options.inSampleSize = calculateInSampleSize(options, 700, 700);
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeStream(imageStream, rect, options);

            Debug.logMessage("_compressBitmap", "(Compressed) Bitmap height: " + bitmap.getHeight() +
                    "; bitmap width: " + bitmap.getWidth());

            if ("image/png".equals(imageMIMEType)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
            } else if (imageMIMEType.equals("image/jpeg")) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bytes);
            }
            if (imageStream != null) imageStream.close();
            imageStream = new ByteArrayInputStream(bytes.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (imageStream != null) {
                try {
                    imageStream.close();
                } catch (IOException e) {
                }
            }
        }
        return imageStream;

    }


    /**
     * True only when getFileDescription reports image/png or image/jpeg.
     */
    public static boolean isFileImage(Context context, Uri uri) {
        HashMap<FileDescription, String> fileDescription = AbsNetworkClient.getFileDescription(context, uri);
        String imageMIMEType = fileDescription.get(FileDescription.MIME_TYPE);
        Debug.logMessage(DefaultImageManager.class, "Checking mime type is " + imageMIMEType);
        return imageMIMEType.equals("image/png") || imageMIMEType.equals("image/jpeg");
    }

    @Override
    public Bitmap loadImageBitmapFromUri(ContentResolver contentResolver, Uri uri) {
        Bitmap bitmap = null;
        InputStream imageStream = null;
        Rect rect = new Rect();
        try {
            imageStream = contentResolver.openInputStream(uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(imageStream, rect, options);
            imageStream.close();
            imageStream = contentResolver.openInputStream(uri);
            // Same two-pass decode as compressBitmap, but toward avatar size; an IOException
            // leaves the result null.
            options.inSampleSize = calculateInSampleSize(options, mAvatarWidth, mAvatarHeight);
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeStream(imageStream, rect, options);
        } catch (IOException e) {
        } finally {
            if (imageStream != null) {
                try {
                    imageStream.close();
                } catch (IOException e) {
                }
            }
        }

        if (bitmap != null) {
            Debug.logMessage("_loadImageBitmapFromUri", "(Loaded) Width = " + bitmap.getWidth() + ", height = " + bitmap.getHeight());
        }
        return bitmap;
    }

    @Override
    public void saveImageToFile(final ImageDescriptor imageDescriptor) {
        // The flag and the start callbacks happen on the calling thread, before the work is
        // queued.
        mIsSavingImage = true;
        final File downloadsDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS);
        final File file = new File(downloadsDir, imageDescriptor.fileName);
        for (OnSaveListener listener : mOnSaveListeners) {
            listener.onSaveImageStart(this);
        }
        // Shares the single worker with image loads; since the queue is LIFO it runs ahead of
        // loads already waiting.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // fullSize true forces a fresh download even when the image is cached.
                final Bitmap bitmap = loadImageBitmapFromCacheOrNetwork(imageDescriptor, true, mDeviceHeight, mDeviceWidth);
                FileOutputStream fileOutputStream = null;
                try {
                    // Canonical paths resolve names such as "../x.png", so a file name leading out
                    // of Downloads is rejected.
                    if (!isInsideFolder(downloadsDir, file)) {
                        throw new IOException("File is outside of downloads folder: " + file.getPath());
                    }
                    fileOutputStream = new FileOutputStream(file);
                    // Always written as PNG, whatever the source format.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                    fileOutputStream.flush();
                    fileOutputStream.close();
                    mIsSavingImage = false;
                    for (OnSaveListener listener : mOnSaveListeners) {
                        listener.onSaveImageFinish(DefaultImageManager.this, file.getPath());
                    }
                } catch (Exception e) {
                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.close();
                        } catch (IOException ignored) {
                        }
                    }
                    mIsSavingImage = false;
                    for (OnSaveListener listener : mOnSaveListeners) {
                        listener.onSaveImageError(DefaultImageManager.this);
                    }
                }
            }
        });

    }

    private static boolean isInsideFolder(File folder, File file) throws IOException {
        // The separator stops a sibling such as "Download2" from passing as inside "Download".
        String folderPath = folder.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(folderPath);
    }

    @Override
    public void copyImageBitmapFromUri(ContentResolver contentResolver, ImageDescriptor imageDescriptor, Uri uri) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = new BufferedInputStream(contentResolver.openInputStream(uri));
            String outputBitmapFileName = mCacheManager.getBitmapFilePath(imageDescriptor);
            outputStream = new BufferedOutputStream(new FileOutputStream(outputBitmapFileName));
            AppUtils.copyStreamContent(inputStream, outputStream);
        } catch (FileNotFoundException e) {
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    @Override
    public void cleanupFragmentCache() {
        // Clears only the per-screen map; the LRU cache is kept, so the next async call can still
        // hit memory.
        mImageDescriptorsToBitmap.clear();
    }

    @Override
    public void registerOnLoadListener(OnLoadListener onLoadListener) {
        // No duplicate check: a listener added twice is notified twice.
        mOnLoadListeners.add(onLoadListener);
    }

    @Override
    public void unregisterOnLoadListener(OnLoadListener onLoadListener) {
        mOnLoadListeners.remove(onLoadListener);
    }

    @Override
    public void registerOnSaveListener(OnSaveListener onSaveListener) {
        mOnSaveListeners.add(onSaveListener);
    }

    @Override
    public void unregisterOnSaveListener(OnSaveListener onSaveListener) {
        mOnSaveListeners.remove(onSaveListener);
    }

    @Override
    public boolean isImageSavingActive() {
        return mIsSavingImage;
    }

    @Override
    public Bitmap loadImageBitmapFromCacheOrNetwork(ImageDescriptor descriptor, boolean fullSize, int needHeight, int needWidth) {
        // The lock is held across the download and the decode.
        synchronized (LOCK) {
            Bitmap bitmap = null;
            String bitmapFilePath = mCacheManager.getBitmapFilePath(descriptor);
            boolean hasBitmapInCache = mCacheManager.hasBitmapInCache(descriptor);
            // Full size always downloads and overwrites the cache file; otherwise the network is
            // used only when the file is missing.
            if (fullSize || !hasBitmapInCache) {
                try {
                    mNetworkClient.loadBitmap(descriptor, bitmapFilePath, fullSize);
                    // Reached only if loadBitmap returns normally; network exceptions are
                    // swallowed, so an uncached image then yields null and a failed full-size
                    // download falls back to the existing cached file.
                    hasBitmapInCache = true;
                } catch (NetworkUnavailableException e) {
                } catch (LowConnectionException e) {
                }
            }
            if (hasBitmapInCache) {
                bitmap = decodeBitmapFromFile(bitmapFilePath, needWidth, needHeight);
            }
            return bitmap;
        }
    }

    /**
     * Decodes twice: first only the bounds, to choose the sample size, then the pixels.
     */
    private static Bitmap decodeBitmapFromFile(String filePath, int needWidth, int needHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        options.inSampleSize = calculateInSampleSize(options, needWidth, needHeight);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        if (bitmap != null) {
            Debug.logMessage("_decodeBitmapFromFile", "(Resized) Width = " + bitmap.getWidth() + ", height = " + bitmap.getHeight());
        }
        return bitmap;
    }

    /**
     * Doubles the factor while both scaled dimensions still exceed the request, giving a power of
     * two. E.g. 3000x4000 against 1080x1920: factor 2 gives 1500x2000, which still exceeds it, so
     * the factor becomes 4 and gives 750x1000. A failed bounds decode sets outWidth and outHeight
     * to -1, which gives 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int requestedWidth, int requestedHeight) {
        int inSampleSize = 1;
        final int bitmapHeight = options.outHeight;
        Debug.logMessage("_calculateInSampleSize", "height = " + bitmapHeight);
        final int bitmapWidth = options.outWidth;
        Debug.logMessage("_calculateInSampleSize", "width = " + bitmapWidth);
        if (bitmapHeight > requestedHeight || bitmapWidth > requestedWidth) {

            while ((bitmapHeight / inSampleSize) > requestedHeight
                    && (bitmapWidth / inSampleSize) > requestedWidth) {
                inSampleSize *= 2;
            }
        }
        Debug.logMessage("_calculateInSampleSize", "InSample size = " + inSampleSize);
        return inSampleSize;
    }

    /**
     * Posting keeps the caches, the pending set and the listeners on the Handler thread. LruCache
     * rejects null values, so a failed load is recorded only in the map.
     */
    private void notifyAboutFinishLoad(final ImageDescriptor imageDescriptor, final Bitmap bitmap) {
        class NotifyAboutFinishLoad implements Runnable {
            @Override
            public void run() {
                if (bitmap != null)
                    mMemoryCache.put(imageDescriptor, bitmap);
                mImageDescriptorsToBitmap.put(imageDescriptor, bitmap);
                mPendingDescriptors.remove(imageDescriptor);
                for (OnLoadListener onLoadListener : mOnLoadListeners) {
                    onLoadListener.onFinishLoad(DefaultImageManager.this, imageDescriptor, bitmap);
                }
            }
        }
        mHandler.post(new NotifyAboutFinishLoad());
    }

    /**
     * Очередь на основе {@link LinkedBlockingDeque}
     */
    private class LifoQueue<E> extends LinkedBlockingDeque<E> {
        private static final long serialVersionUID = 4738756233968318056L;

        @Override
        public void put(E e) {
            super.addFirst(e);
        }

        @Override
        public boolean offer(E e) {
            return super.offerFirst(e);
        }

        @Override
        public E remove() {
            return super.removeLast();
        }

    }

    /**
     * Класс, обеспечивающий доступ к изображениям, находящийся в памяти приложения в процессе работы.
     */
    private static class MemoryCache extends LruCache<ImageDescriptor, Bitmap> {
        /**
         * maxSize is in kilobytes, matching sizeOf.
         */
        public MemoryCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected int sizeOf(ImageDescriptor key, Bitmap value) {
            // Integer division counts a bitmap under 1 KB as zero.
            return value.getByteCount() / BYTES_IN_KILOBYTE;
        }
    }



    public enum ImageMimeExtensions {
        JPG,
        PNG
    }


    /**
     * Keys of the map returned by AbsNetworkClient.getFileDescription.
     */
    public enum FileDescription {
        MIME_TYPE,
        FILE_NAME
    }

}
