package ru.ralvodex.myugra.gcm;

import android.content.Context;
import android.content.Intent;

import ru.ralvodex.myugra.IManagerFactory;
import ru.ralvodex.myugra.entities.NotificationDescriptor;
import ru.ralvodex.myugra.profile.IUserInfoManager;

public interface IGcmManager extends IUserInfoManager.OnUserInfoStatusChangeListener {

    /**
     * регистрирует устройство в облаке и отправляет полученный id на сервер
     */
    void register();

    void registerAsync();

    /**
     * удаляет устройство из облака (и удаляет с сервера id полученный ранее). Будет вызвано обычно только при logout.
     */
    void unregister();

    void unregisterAsync();

    /**
     * обрабатывает intent, полученный от облака
     *
     * @param context        контекст
     * @param intent         интент, полученный от облака
     * @param managerFactory фабрика, для получения всех необходимых менеджеров.
     */
    void handleIntent(Context context, Intent intent, IManagerFactory managerFactory);

    /**
     * Показывает пуш-уведомление, с заданным заголовком и сообщением. Поведение клика на нотификации зависит
     * от содержимого {@code notificationDescriptor}: если в нем есть id сущности каталога - нотификация ведет
     * на экран этой сущности, если есть заявка на недвижимость - в
     * {@link ru.ralvodex.myugra.realty.my.MyRealtyApplicationsActivity}.
     *
     * @param context                контекст
     * @param managerFactory         фабрика, для получения всех необходимых менеджеров.
     * @param title                  заголовок уведомления
     * @param message                сообщение уведомления (текст под заголовком)
     * @param notificationDescriptor дескриптор с навигационными данными, на какой экран стартовать при клике
     */
    void showNotification(Context context, IManagerFactory managerFactory,
                          String title, String message, NotificationDescriptor notificationDescriptor);

    String SENDER_ID = "YOUR_GCM_SENDER_ID";
}
