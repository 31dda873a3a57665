/*
 * Runs as a started Android service that keeps one status-bar notification about image saving.
 * Each start command fetches the shared image manager from the application, registers the service
 * as its save listener, and prepares the notification manager and one reusable builder; onDestroy
 * removes the registration. The start, finish and error callbacks rewrite that builder and post it
 * under the same id, so a single notification moves from an indeterminate progress state to a
 * tappable success entry or to an error entry.
 */
package ru.ralvodex.myugra.image;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import ru.ralvodex.myugra.IManagerFactory;
import ru.ralvodex.myugra.R;

/**
 * Implementation of {@code IImageManager.OnSaveListener}, which shows
 * notifications about image saving start, success and error.
 */
public class SavingImageServce extends Service implements IImageManager.OnSaveListener {

    /**
     * Every callback posts under this id, so each notify replaces the previous notification
     * instead of adding another; it is also the request code of the open-file pending intent.
     */
    private static final int NOTIFICATION_ID = 1;

    private IImageManager mImageManager;

    /** Instance of the {@link android.app.NotificationManager}. */
    private NotificationManager mNotifyManager;

    /**
     * Instance of the {@link android.support.v4.app.NotificationCompat.Builder}
     * that gets reused to create different notifications.
     */
    private NotificationCompat.Builder mNotifyBuilder;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service works only through start commands.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        IManagerFactory managerFactory = (IManagerFactory) getApplication();
        mImageManager = managerFactory.getImageManager();
        mImageManager.registerOnSaveListener(this);
        mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotifyBuilder = new NotificationCompat.Builder(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mImageManager.unregisterOnSaveListener(this);
    }

    @Override
    public void onSaveImageStart(
            IImageManager sender) {
        // The builder is shared across saves, so clearing the text, the content intent and
        // auto-cancel here removes what an earlier success or error left behind; a max of zero
        // with indeterminate true shows a moving bar.
        mNotifyBuilder.setContentTitle(getText(R.string.save_image_start_title))
                .setContentText(null)
                .setContentIntent(null)
                .setAutoCancel(false)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setProgress(0, 0, true);
        mNotifyManager.notify(NOTIFICATION_ID, mNotifyBuilder.build());
    }

    @Override
    public void onSaveImageFinish(
            IImageManager sender, String filePath) {

        Intent openFileIntent = new Intent(Intent.ACTION_VIEW);
        openFileIntent.setDataAndType(Uri.parse("file://" + filePath), "image/*");

        PendingIntent pendingIntent =
                PendingIntent.getActivity(this,NOTIFICATION_ID, openFileIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // The title is not set here, so the start title stays; indeterminate false with zero max
        // removes the progress bar.
        mNotifyBuilder.setContentText(getText(R.string.save_image_success))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setProgress(0, 0, false)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        mNotifyManager.notify(NOTIFICATION_ID, mNotifyBuilder.build());
    }

    @Override
    public void onSaveImageError(
            IImageManager sender) {
        mNotifyBuilder.setContentTitle(getText(R.string.save_image_error_title))
                .setContentText(getText(R.string.save_image_error_content))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setProgress(0, 0, false);
        mNotifyManager.notify(NOTIFICATION_ID, mNotifyBuilder.build());
    }
}
