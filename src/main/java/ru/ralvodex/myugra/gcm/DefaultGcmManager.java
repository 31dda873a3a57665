/*
 * Registers the device with Google Cloud Messaging, reports the registration id to the app server,
 * and turns incoming cloud messages into system notifications. register() gets an id from GCM and
 * sends it with the user's access token. Only when the server answers with an OK code does it
 * record a registered flag and the id in shared preferences. unregister() reads that id back to
 * ask the server to drop it, then clears both entries. The async variants queue the same methods
 * on one background thread. handleIntent parses the message extras into a descriptor for
 * showNotification, which picks the tap target and notification slot from the descriptor's
 * content.
 */
package ru.ralvodex.myugra.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import ru.ralvodex.myugra.IManagerFactory;
import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.catalog.cardscreen.CardScreenActivity;
import ru.ralvodex.myugra.catalog.citypack.CityPackActivity;
import ru.ralvodex.myugra.entities.NotificationDescriptor;
import ru.ralvodex.myugra.entities.RealEstateInfo;
import ru.ralvodex.myugra.entities.ServerCodes;
import ru.ralvodex.myugra.entities.UserInfo;
import ru.ralvodex.myugra.entities.parser.ICatalogParser;
import ru.ralvodex.myugra.entities.parser.ParserException;
import ru.ralvodex.myugra.magazine.MagazineScreenActivity;
import ru.ralvodex.myugra.network.LowConnectionException;
import ru.ralvodex.myugra.network.NetworkUnavailableException;
import ru.ralvodex.myugra.photoreport.PhotoReportScreenActivity;
import ru.ralvodex.myugra.profile.IAccessTokenSource;
import ru.ralvodex.myugra.profile.IUserInfoManager;
import ru.ralvodex.myugra.publication.PublicationScreenActivity;
import ru.ralvodex.myugra.realty.IRealtyManager;
import ru.ralvodex.myugra.realty.edit.EditRealtyActivity;
import ru.ralvodex.myugra.realty.my.MyRealtyApplicationsActivity;
import ru.ralvodex.myugra.utils.Debug;

public final class DefaultGcmManager implements IGcmManager {

    /**
     * Collaborators are kept as given; the single-thread executor is created here and shared by
     * registerAsync and unregisterAsync.
     */
    public DefaultGcmManager(GoogleCloudMessaging googleCloudMessaging, NotificationManager notificationManager,
                             ICatalogParser catalogParser, IGcmNetworkClient networkClient,
                             SharedPreferences preferences, IAccessTokenSource accessTokenSource) {
        this.mGoogleCloudMessaging = googleCloudMessaging;
        this.mNotificationManager = notificationManager;
        this.mCatalogParser = catalogParser;
        this.mNetworkClient = networkClient;
        this.mPreferences = preferences;
        this.mAccessTokenSource = accessTokenSource;

        this.mExecutor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void register() {
        // Blocks for the GCM call and the server round trip; registerAsync runs it off the calling
        // thread instead.
        String regId = null;
        try {
            regId = mGoogleCloudMessaging.register(SENDER_ID);
            String jsonString = mNetworkClient.sendRegistrationId(regId, mAccessTokenSource.getAccessToken());
            int serverCode = mCatalogParser.parseServerCode(jsonString);
            // A non-OK code returns before any preference is written, so a false registered flag
            // stays false and onRefreshUserInfo tries again on the next refresh.
            if (serverCode != ServerCodes.CODE_OK)
                return;
            // Two separate edits, each committed synchronously: the flag is written first, then
            // the id that unregister() later reads.
            mPreferences.edit()
                    .putBoolean(SharedPrefs.SP_GCM_REGISTERED, true).commit();
            mPreferences.edit()
                    .putString(SharedPrefs.SP_GCM_REGISTERED_ID, regId).commit();

        } catch (IOException | NetworkUnavailableException | ParserException | LowConnectionException e) {
        }
    }

    @Override
    public void registerAsync() {

        // Local Runnable that only delegates to register(), so the work runs on mExecutor.
        class Register implements Runnable {
            @Override
            public void run() {
                register();
            }
        }

        // With one worker thread, this task starts only after every earlier queued register or
        // unregister task has finished.
        mExecutor.execute(new Register());
    }

    @Override
    public void unregister() {
        try {
            // Reads the id stored by the last successful register(); if none was stored, the
            // default value is sent.
            String registeredId = mPreferences.getString(SharedPrefs.SP_GCM_REGISTERED_ID, "");
            String response = mNetworkClient.sendRemoveToken(registeredId, mAccessTokenSource.getAccessToken());
            Debug.logMessage("DefaultGcmManager", "unregister: response=" + response);
            // The GCM unregister happens only after the server call returns; a network exception
            // skips it.
            mGoogleCloudMessaging.unregister();
        } catch (IOException | NetworkUnavailableException | LowConnectionException e) {
            // do nothing
        }

        // Both entries are cleared whether or not the calls above succeeded, so locally the device
        // always counts as unregistered afterwards.
        mPreferences.edit().putString(SharedPrefs.SP_GCM_REGISTERED_ID, "").commit();
        mPreferences.edit().putBoolean(SharedPrefs.SP_GCM_REGISTERED, false).commit();
    }

    @Override
    public void unregisterAsync() {
        class Unregister implements Runnable {

            @Override
            public void run() {
                unregister();
            }
        }

        // Shares the executor with registerAsync, so a logout queued after a login runs in that
        // order.
        mExecutor.execute(new Unregister());
    }

    @Override
    public void handleIntent(Context context, Intent intent, IManagerFactory managerFactory) {
        // The setting is checked before the message type, so while pushes are disabled no intent
        // is examined at all.
        if (!managerFactory.getSettingsManager().isGcmNotificationEnabled())
            // если не включен прием сообщений - не обрабатываем нотификацию
            return;
        String messageType = mGoogleCloudMessaging.getMessageType(intent);

        // Only ordinary data messages produce a notification; other GCM message types fall through
        // and are ignored.
        if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            String jsonString = null;
            NotificationDescriptor notificationDescriptor = null;
            String title = null;
            String message = null;
            try {
                title = intent.getStringExtra(TITLE);
                message = intent.getStringExtra(MESSAGE);
                jsonString = intent.getStringExtra(RESOURCES);
                // The "resources" extra holds JSON with navigation data; if parsing fails, the
                // whole message is dropped and nothing is shown.
                notificationDescriptor = mCatalogParser.parseNotificationDescriptor(jsonString);
                Debug.logMessage("handleIntent", "json=" + jsonString);
                showNotification(context, managerFactory, title, message, notificationDescriptor);
            } catch (ParserException e) {
                // do nothing
            }
        }
    }

    @Override
    public void showNotification(Context context, IManagerFactory managerFactory,
                                 String title, String message, @Nullable NotificationDescriptor notificationDescriptor) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setTicker(title);
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setSmallIcon(R.drawable.min_push_icon);
        builder.setLargeIcon(BitmapFactory
                .decodeResource(context.getResources(), R.drawable.max_push_icon));
        // Auto-cancel removes the notification once the user taps it.
        builder.setAutoCancel(true);
        // BigTextStyle shows the full message when expanded, since the plain content text is cut
        // to one line.
        builder.setStyle(new NotificationCompat.BigTextStyle(builder)
                .bigText(message));

        if (managerFactory.getSettingsManager().isNotificationVibrationEnabled())
            // если включена вибрация
            builder.setVibrate(VIBRATE_PATTERN);

        String cardId = null;
        RealEstateInfo realEstateInfo = null;
        if (notificationDescriptor != null) {
            // A catalog entity id wins over a realty application: when both are present, only the
            // catalog branch below runs.
            cardId = notificationDescriptor.pickNotNullEntityId();
            realEstateInfo = notificationDescriptor.realtyApplication;
        }
        if (cardId != null) {
            // если уведомление из каталога
            fillContentIntentForCatalog(context, notificationDescriptor, cardId, builder);

        } else if (realEstateInfo != null) {
            // если уведомление о создании, изменении или удалении заявки
            fillContentIntentForRealtyApplication(context, managerFactory, realEstateInfo, builder);

        }

        // With neither a card id nor a realty application, no content intent is set, so the
        // notification only displays text.
        Notification notification = builder.build();

        // One fixed id per kind, so a new push of the same kind replaces the shown one. For
        // example, two catalog pushes both use id 1 and only the later stays visible.
        int notificationId = getNotificationId(cardId, realEstateInfo);
        mNotificationManager.notify(notificationId, notification);
    }

    /**
     * Maps the descriptor's entity type ("card", "publication", "photoreport", "magazine") to the
     * screen the tap opens.
     */
    private void fillContentIntentForCatalog(Context context, NotificationDescriptor notificationDescriptor, String cardId, NotificationCompat.Builder builder) {
        // получаем класс активити из которого стартует нотификация из каталога
        String entityType = notificationDescriptor.getEntityType();
        Class<?> entityActivityClass = null;
        if (entityType.equals("card")) {
            entityActivityClass = CardScreenActivity.class;
        } else if (entityType.equals("publication")) {
            entityActivityClass = PublicationScreenActivity.class;
        } else if (entityType.equals("photoreport")) {
            entityActivityClass = PhotoReportScreenActivity.class;
        } else if (entityType.equals("magazine")) {
            entityActivityClass = MagazineScreenActivity.class;
        }
        // конструируем стек активити, для возврата по кнопке назад
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
        // Adds CityPackActivity's parents declared in the manifest, then CityPackActivity itself,
        // then the entity screen. Pressing Back from the entity therefore lands in
        // CityPackActivity rather than closing the task.
        taskStackBuilder.addParentStack(CityPackActivity.class);
        Intent cityPackIntent = new Intent(context, CityPackActivity.class);
        taskStackBuilder.addNextIntent(cityPackIntent);
        Intent cardIntent = new Intent(context, entityActivityClass);
        cardIntent.putExtra("ru.ralvodex.myugra.intent.extra.BASE_CARD_ID", cardId);
        taskStackBuilder.addNextIntent(cardIntent);

        // Request code 0 plus FLAG_UPDATE_CURRENT lets a matching pending intent already in the
        // system take this call's extras instead of a duplicate being created.
        PendingIntent pendingIntent = taskStackBuilder.getPendingIntent(0,
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
    }

    /**
     * Applies the pushed change to local realty storage before building the intent, so the local
     * list is updated even if the notification is never tapped.
     */
    private void fillContentIntentForRealtyApplication(Context context, IManagerFactory managerFactory,
                                                       RealEstateInfo realEstateInfo, NotificationCompat.Builder builder) {
        IRealtyManager realtyManager = managerFactory.getRealtyManager();
        // REMOVE deletes the stored application by id; every other state adds it or overwrites the
        // stored copy.
        if (realEstateInfo.applicationState == RealEstateInfo.ApplicationState.REMOVE) {
            realtyManager.deleteRealtyApplicationLocal(realEstateInfo.id);
        } else {
            realtyManager.addOrUpdateRealtyApplicationLocal(realEstateInfo);
        }

        // конструируем стек активити, для возврата по кнопке назад
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
        taskStackBuilder.addParentStack(CityPackActivity.class);
        Intent cityPackIntent = new Intent(context, CityPackActivity.class);
        taskStackBuilder.addNextIntent(cityPackIntent);
        Intent myRealtyIntent = new Intent(context, MyRealtyApplicationsActivity.class);
        taskStackBuilder.addNextIntent(myRealtyIntent);

        // After a removal, the back stack ends at MyRealtyApplicationsActivity. Otherwise,
        // EditRealtyActivity for that id is pushed on top of it.
        if (realEstateInfo.applicationState == RealEstateInfo.ApplicationState.REMOVE) {
            // если заявку удалили, не добавляем ничего лишнего в бэкстек
        } else {
            Intent editRealtyIntent = new Intent(context, EditRealtyActivity.class);
            editRealtyIntent.putExtra("ru.ralvodex.myugra.base.REALTY_ID", realEstateInfo.id);
            taskStackBuilder.addNextIntent(editRealtyIntent);
        }

        PendingIntent pendingIntent = taskStackBuilder.getPendingIntent(0,
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
    }

    /**
     * Uses the same precedence as showNotification's branches, so the slot matches the chosen tap
     * target.
     */
    private int getNotificationId(String cardId, RealEstateInfo realEstateInfo) {
        int notificationId;
        if (cardId != null)
            notificationId = CATALOG_NOTIFICATION_ID;
        else if (realEstateInfo != null)
            notificationId = REALTY_APPLICATION_NOTIFICATION_ID;
        else
            notificationId = DEFAULT_NOTIFICATION_ID;

        return notificationId;
    }

    /**
     * Preference keys written by register() and cleared by unregister(); onRefreshUserInfo reads
     * the flag.
     */
    private static final class SharedPrefs {
        static final String SP_GCM_REGISTERED = "ru.ralvodex.myugra.preference.GCM_REGISTERED";
        static final String SP_GCM_REGISTERED_ID = "ru.ralvodex.myugra.preference.GCM_REGISTERED_ID";
    }

    /**
     * Extra names expected in the incoming GCM intent payload.
     */
    private static final String TITLE = "title";
    private static final String MESSAGE = "message";
    private static final String RESOURCES = "resources";
    private static final int CATALOG_NOTIFICATION_ID = 1;
    private static final int REALTY_APPLICATION_NOTIFICATION_ID = 2;
    private static final int DEFAULT_NOTIFICATION_ID = 3;


    private static final long[] VIBRATE_PATTERN = new long[]{0, 1000};

    private final GoogleCloudMessaging mGoogleCloudMessaging;
    private final IGcmNetworkClient mNetworkClient;
    private final NotificationManager mNotificationManager;
    private final SharedPreferences mPreferences;
    private final ICatalogParser mCatalogParser;
    private final IAccessTokenSource mAccessTokenSource;

    /**
     * Single-thread executor, created in the constructor and used only by the async methods.
     */
    private final Executor mExecutor;

    /**
     * Registers synchronously on the callback's thread, not through the executor.
     */
    @Override
    public void onLogin(IUserInfoManager sender, UserInfo userInfo) {
        register();
    }

    @Override
    public void onRefreshUserInfo(IUserInfoManager sender, UserInfo userInfo) {
        // The flag is false before the first OK registration and again after unregister(), so
        // those are the only cases where a refresh registers.
        boolean isRegistered = mPreferences.getBoolean(SharedPrefs.SP_GCM_REGISTERED, false);
        if (!isRegistered) {
            // будет вызвано регистрация в облаке, если еще не была произведена
            register();
        }
    }

    @Override
    public void onLogout(IUserInfoManager sender) {
        // Runs synchronously, so logout waits for the server call and the GCM unregister.
        unregister();
    }
}
