package ru.ralvodex.myugra.profile;

import android.net.Uri;

import com.facebook.Session;

import ru.ralvodex.myugra.entities.UserInfo;
import ru.ralvodex.myugra.network.LowConnectionException;
import ru.ralvodex.myugra.network.NetworkUnavailableException;

/**
 * Интерфейс для разделения кода, связанного с серверными операциями
 */
public interface IUserInfoNetworkClient {

    /**
     * Действие на сервере регистрации пользователя
     *
     * @param userInfo данные о пользователе
     * @param password пароль
     * @param apiKey ключ API
     * @return код ответа сервера
     */
    String registerUserInfo(
            UserInfo userInfo, String password, String apiKey) throws NetworkUnavailableException, LowConnectionException;

    /**
     * Действие на сервере подтверждения регистрации пользователя
     *
     * @param key ключ подтверждения
     * @param email электронная почта
     * @return код ответа сервера
     */
    String confirmRegisterUserInfo(String key, String email) throws NetworkUnavailableException, LowConnectionException;

    /**
     * Действие на сервере авторизации пользователя
     *
     * @param email         электронная почта
     * @param password      пароль
     * @param deviceId идентификатор устройства
     * @return код ответа сервера
     */
    String login(String email, String password, String deviceId) throws NetworkUnavailableException, LowConnectionException;

    /**
     * Действие на сервере авторизации пользователя
     *
     * @param session сессия Facebook
     * @param deviceId идентификатор устройства
     * @return код ответа сервера
     */
    String loginByFacebook(Session session, String deviceId) throws NetworkUnavailableException, LowConnectionException;

    /**
     * Действие на сервере авторизации пользователя
     *
     * @param deviceId идентификатор устройства
     * @return код ответа сервера
     */
    String loginByVk(String deviceId) throws NetworkUnavailableException, LowConnectionException;


    /**
     * Действие на сервере восстановления пароля пользователя
     *
     * @param email         электронная почта
     * @param deviceId      идентификатор устройства
     * @return код ответа сервера
     */
    String restorePassword(String email, String deviceId) throws NetworkUnavailableException, LowConnectionException;

    /**
     * Действие на сервере редактирования личной информации пользователя
     *
     * @param userInfo данные о пользователе
     * @param accessToken токен доступа пользователя
     * @return код ответа сервера
     */
    String editUserInfo(UserInfo userInfo, String accessToken) throws NetworkUnavailableException, LowConnectionException;

    /**
     * Действие на сервере редактирования пароля пользователя
     *
     * @param email электронная почта
     * @param oldPassword  старый пароль
     * @param newPassword  новый пароль
     * @return код ответа сервера
     */
    String editPassword(String email, String oldPassword, String newPassword) throws NetworkUnavailableException, LowConnectionException;

    /**
     * Действие на сервере редактирования email пользователя
     *
     * @param oldEmail     старая электронная почта
     * @param newEmail     новая электронная почта
     * @param newPassword  новый пароль
     * @return код ответа сервера
     */
    String editEmail(String oldEmail, String newEmail, String newPassword) throws NetworkUnavailableException, LowConnectionException;

    /**
     * Действие на сервере подтверждения редактирования email пользователя
     *
     * @param key     ключ подтверждения
     * @param userId  идентификатор пользователя
     * @return код ответа сервера
     */
    String confirmEditEmail(String key, String userId) throws NetworkUnavailableException, LowConnectionException;

    /**
     * Uploads the image at imageUri for the given user id and returns the server response string.
     * Like the other calls, it reports a missing or weak connection through the declared
     * exceptions rather than a return value.
     */
    String loadImage(Uri imageUri, String userId) throws NetworkUnavailableException, LowConnectionException;

    /**
     * Действие на сервере подтверждения восстановления пароля пользователя
     *
     * @param key      ключ подтверждения
     * @param email    электронная почта
     * @return код ответа сервера
     */
    String confirmRestorePassword(String key, String email) throws NetworkUnavailableException, LowConnectionException;

    /**
     * Takes no token or user id and returns the agreement text as the server sent it.
     */
    String agreement() throws NetworkUnavailableException, LowConnectionException;

    /**
     * Needs both the access token and the user id. It returns the raw response string, which the
     * caller must parse into user data.
     */
    String retrieveUserInfo(String accessToken, String userId) throws NetworkUnavailableException, LowConnectionException;
}
