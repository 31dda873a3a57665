package ru.ralvodex.myugra.profile;

import android.content.Context;
import android.net.Uri;

import com.facebook.Session;

import ru.ralvodex.myugra.entities.OperationResult;
import ru.ralvodex.myugra.entities.UserInfo;

/**
 * Интерфейс сервиса, управляющего авторизацией и информацией о пользователе
 */
public interface IUserInfoManager extends IAccessTokenSource {

    /**
     * Константы обозначающие тип операции, с которой имеем дело
     */
    int OPERATION_REGISTER = 1;
    /**
     * Operation codes run from 1 to 13 and arrive in OnOperationListener as plain ints. Each
     * listener filters by comparing values, so the codes must stay distinct. Changing a value
     * silently stops any listener that checks the old one.
     */
    int OPERATION_CONFIRM_REGISTER = 2;
    int OPERATION_LOGIN = 3;
    /**
     * The user info edit form reacts only to this code. It ignores start and finish events for
     * every other operation.
     */
    int OPERATION_EDIT_USER_INFO = 4;
    int OPERATION_EDIT_EMAIL = 5;
    int OPERATION_CONFIRM_EDIT_EMAIL = 6;
    int OPERATION_EDIT_PASSWORD = 7;
    int OPERATION_LOAD_IMAGE = 8;
    int OPERATION_RESTORE_PASSWORD = 9;
    int OPERATION_CONFIRM_RESTORE_PASSWORD = 10;
    int OPERATION_LOGOUT = 11;
    int OPERATION_GUEST = 12;
    int OPERATION_SOCIAL_SERVICE_LOGIN = 13;

    /**
     * Функция для проверки того, что в данный момент ожидается то или иное действие с подтверждением
     */
    boolean isExpectingConfirmRegister();

    /**
     * Функция для проверки того, что в данный момент ожидается то или иное действие с подтверждением
     */
    boolean isExpectingConfirmEditEmail();

    /**
     * Функция для проверки того, что в данный момент ожидается то или иное действие с подтверждением
     */
    boolean isExpectingConfirmRestorePassword();

    /**
     * Сбросить статус ожидания подтверждения регистрации
     */
    void resetExpectingConfirmRegister();

    /**
     * Сбросить статус ожидания подтверждения смены электронной почты
     */
    void resetExpectingConfirmEditEmail();

    /**
     * Сбросить статус ожидания подтверждения восстановления пароля
     */
    void resetExpectingConfirmRestorePassword();

    /**
     * Получение емейла для подтверждения операции
     */
    String getConfirmOperationEmail();

    /**
     * Регистрация нового пользователя
     */
    OperationResult<Boolean> registerUserInfo(UserInfo userInfo, String password, String passwordConfirm);

    /**
     * Асинхронная регистрация нового пользователя
     * По завершении операции будет вызвана обработка в <code>OnOperationListener</code>
     */
    void registerUserInfoAsync(UserInfo userInfo, String password, String passwordConfirm);

    /**
     * Подтверждение регистрации email
     *
     * @param email электронная почта, по которой можно идентифицировать запрос на подтверждение
     * @param confirmToken ключ подтверждения
     */
    OperationResult<Boolean> confirmRegisterUserInfo(String email, String confirmToken);

    /**
     * Асинхронное подтверждение регистрации email
     * Будет вызвана обратка завершения операции в
     * <code>OnOperationListener</code>
     *
     * @param email электронная почта, по которой можно идентифицировать запрос на подтверждение
     * @param confirmToken ключ подтверждения
     */
    void confirmRegisterUserInfoAsync(String email, String confirmToken);

    /**
     * Произвести вход пользователя в систему
     *
     * @param email    электронная почта
     * @param password пароль
     * @param deviceId идентификатор устройства
     */
    OperationResult<Boolean> login(String email, String password, String deviceId);

    /**
     * Асинхронно произвести вход пользователя в систему
     *
     * @param email    электронная почта
     * @param password пароль
     * @param deviceId идентификатор устройства
     */
    void loginAsync(String email, String password, String deviceId);


    /**
     * Произвести вход пользователя в систему
     *
     * @param session сессия Facebook
     * @param deviceId идентификатор устройства
     */
    OperationResult<Boolean> loginByFacebook(Session session, String deviceId);

    /**
     * Асинхронно произвести вход пользователя в систему
     *
     * @param session сессия Facebook
     * @param deviceId идентификатор устройства
     */
    void loginByFacebookAsync(Session session, String deviceId);


    /**
     * Произвести вход пользователя в систему
     *
     * @param deviceId идентификатор устройства
     */
    OperationResult<Boolean> loginByVk(String deviceId);

    /**
     * Асинхронно произвести вход пользователя в систему
     *
     * @param deviceId идентификатор устройства
     */
    void loginByVkAsync(String deviceId);


    /**
     * Произвести вход пользователя в систему, не зарегистрироваваясь
     *
     * @param deviceId идентификатор устройства
     */
    OperationResult<Boolean> guestLogin(String deviceId);

    /**
     * Асинхронно произвести вход пользователя в систему, не зарегистрироваваясь
     *
     * @param deviceId идентификатор устройства
     */
    void guestLoginAsync(String deviceId);


    /**
     * Восстановление пароля пользователя
     *
     * @param email    электронная почта, по которой можно идентифицировать запрос на подтверждение
     * @param deviceId идентификатор устройства
     */
    OperationResult<Boolean> restorePassword(String email, String deviceId);

    /**
     * Асинхронное восстановление пароля пользователя
     * По завершении операции будет вызвана обработка в <code>OnOperationListener</code>
     *
     * @param email    электронная почта, по которой можно идентифицировать запрос на подтверждение
     * @param deviceId идентификатор устройства
     */
    void restorePasswordAsync(String email, String deviceId);

    /**
     * Подтверждение восстановления пароля пользователя
     *
     * @param email    электронная почта, по которой можно идентифицировать запрос на подтверждение
     * @param confirmToken ключ подтверждения
     */
    OperationResult<Boolean> confirmRestorePassword(String email, String confirmToken);

    /**
     * Асинхронное подтверждение восстановления пароля пользователя
     * По завершении операции будет вызвана обработка в <code>OnOperationListener</code>
     *
     * @param email    электронная почта, по которой можно идентифицировать запрос на подтверждение
     * @param confirmToken ключ подтверждения
     */
    void confirmRestorePasswordAsync(String email, String confirmToken);

    /**
     * Произвести редактирование данных пользователя
     *
     * @param userInfo данные пользователя
     */
    OperationResult<Boolean> editUserInfo(UserInfo userInfo);

    /**
     * Асинхронно произвести редактирование данных пользователя
     * По завершении операции будет вызвана обработка в <code>OnOperationListener</code>
     *
     * @param userInfo данные пользователя
     */
    void editUserInfoAsync(UserInfo userInfo);

    /**
     * Изменение пароля
     *
     * @param newPassword новый пароль
     * @param password старый пароль
     */
    OperationResult<Boolean> editPassword(String newPassword, String password);

    /**
     * Изменение пароля
     * По завершении операции будет вызвана обработка в <code>OnOperationListener</code>
     *
     * @param newPassword новый пароль
     * @param password старый пароль
     */
    void editPasswordAsync(String newPassword, String password);


    /**
     * Изменение электронной почты
     *
     * @param newEmail    новая электронная почта
     * @param password пароль
     */
    OperationResult<Boolean> editEmail(String newEmail, String password);

    /**
     * Изменение электронной почты
     *
     * @param newEmail    новая электронная почта
     * @param password пароль
     */
    void editEmailAsync(String newEmail, String password);

    /**
     * Подтвердить смену адреса электронной почты
     *
     * @param key ключ подтверждения
     */
    OperationResult<Boolean> confirmEditEmail(String key);

    /**
     * Асинхронная подтверждение смены адреса электронной почты
     * По завершении операции будет вызвана обработка в <code>OnOperationListener</code>
     *
     * @param key ключ подтверждения
     */
    void confirmEditEmailAsync(String key);

    /**
     * Выйти из аккаунта
     */
    OperationResult<Boolean> logout();

    /**
     * Асинхронный выход из аккаунта
     * По завершении операции будет вызвана обработка в <code>OnOperationListener</code>
     */
    void logoutAsync();

    /**
     * Загрузка изображения и установка его как аватар пользователя.
     *
     * @param uri путь к файлу в хранилище
     */
    OperationResult<Boolean> loadImage(Context context, Uri uri);

    /**
     * Асинхронная загрузка изображения и установка его как аватар пользователя.
     * По завершении операции будет вызвана обработка в <code>OnOperationListener</code>
     *
     * @param uri путь к файлу в хранилище
     */
    void loadImageAsync(Context context, Uri uri);

    /**
     * Получить соглашение для пользователя
     *
     * @return соглашение
     */
    OperationResult<String> agreement();

    /**
     * Получить данные текущего пользователя
     *
     * @return данные текущего пользователя
     */
    UserInfo getMyUserInfo();

    /**
     * Обновить данные текущего пользователя с сервера
     *
     * @return результат операции
     */
    OperationResult<Boolean> refreshUserInfo();

    /**
     * Получить тип текущей авторизации
     */
    AuthType getAuthType();

    /**
     * Добавить внешнего слушателя, который будет обрабатывать события
     *
     * @param listener слушатель
     */
    void registerOnOperationListener(OnOperationListener listener);

    /**
     * Удалить внешнего слушателя
     *
     * @param listener слушатель
     */
    void unregisterOnOperationListener(OnOperationListener listener);

    /**
     * Добавить внешнего слушателя, который будет обрабатывать события
     *
     * @param listener слушатель
     */
    void registerOnLoginStatusChangeListener(OnUserInfoStatusChangeListener listener);

    /**
     * Удалить внешнего слушателя
     *
     * @param listener слушатель
     */
    void unregisterOnLoginStatusChangeListener(OnUserInfoStatusChangeListener listener);

    /**
     * Типы авторизации
     */
    enum AuthType {
        /**
         * Не авторизован
         */
        GUEST,

        /**
         * Авторизация с помощью электронной почты
         */
        EMAIL,

        /**
         * Авторизация с помощью FaceBook
         */
        FACEBOOK,

        /**
         * Авторизация с помощью VK
         */
        VK;

        public static AuthType getByIndex(int value) {
            // The constant order defines the index. Reordering or inserting constants changes what
            // a given index maps to.
            AuthType[] array = values();

            // Out-of-range input returns null instead of throwing, e.g. 2 gives FACEBOOK, while -1
            // or 4 give null. Callers must handle null.
            return value >= 0 && value < array.length ? array[value] : null;
        }
    }

    /**
     * Интерфейс события операции, которую производит <code>UserInfoManager</code>
     */
    interface OnOperationListener {

        /**
         * Событие начала операции
         *
         * @param sender    вызывающий
         * @param operation идентификатор операции
         */
        void onOperationStart(IUserInfoManager sender, int operation);

        /**
         * Событие завершения операции
         *
         * @param sender    вызывающий
         * @param operation идентификатор операции
         * @param result    результат операции
         */
        void onOperationFinish(IUserInfoManager sender, int operation, OperationResult<Boolean> result);
    }

    /**
     * Интерфейс списка событий, которые имеют отношение к изменению статуса авторизации
     */
    interface OnUserInfoStatusChangeListener {

        /**
         * Событие входа в профиль
         *
         * @param sender   вызывающий
         * @param userInfo данные о пользователе
         */
        void onLogin(IUserInfoManager sender, UserInfo userInfo);

        /**
         * Событие выхода из профиля
         *
         * @param sender вызывающий
         */
        void onLogout(IUserInfoManager sender);

        /**
         * Событие обновления данных о пользователе из профиля
         *
         * @param sender   вызывающий
         * @param userInfo данные о пользователе
         */
        void onRefreshUserInfo(IUserInfoManager sender, UserInfo userInfo);
    }

    /**
     * Interface fields are implicitly public static final, so these guest values are shared by
     * every implementer and caller.
     */
    String GUEST_EMAIL = "guest@guest";
    String GUEST_PASSWORD = "guest";
}
