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
     * @param confirmPassword подтверждение пароля
     * @return код ответа сервера
     */
    String registerUserInfo(
            UserInfo userInfo, String password, String confirmPassword) throws NetworkUnavailableException, LowConnectionException;

    /**
     * Действие на сервере подтверждения регистрации пользователя
     *
     * @param email электронная почта
     * @param confirmToken ключ подтверждения
     * @return код ответа сервера
     */
    String confirmRegisterUserInfo(String email, String confirmToken) throws NetworkUnavailableException, LowConnectionException;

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
     * @param newPassword  новый пароль
     * @param password  старый пароль
     * @param token ключ доступа
     * @return код ответа сервера
     */
    String editPassword(String newPassword, String password, String token) throws NetworkUnavailableException, LowConnectionException;

    /**
     * Действие на сервере редактирования email пользователя
     *
     * @param newEmail     новая электронная почта
     * @param password  пароль
     * @param token ключ доступа
     * @return код ответа сервера
     */
    String editEmail(String newEmail, String password, String token) throws NetworkUnavailableException, LowConnectionException;

    /**
     * Действие на сервере подтверждения редактирования email пользователя
     *
     * @param confirmToken ключ подтверждения
     * @param token ключ доступа
     * @return код ответа сервера
     */
    String confirmEditEmail(String confirmToken, String token) throws NetworkUnavailableException, LowConnectionException;

    /**
     * Uploads the image at imageUri with the given access token and returns the server response
     * string.
     * Like the other calls, it reports a missing or weak connection through the declared
     * exceptions rather than a return value.
     */
    String loadImage(Uri imageUri, String token) throws NetworkUnavailableException, LowConnectionException;

    /**
     * Действие на сервере подтверждения восстановления пароля пользователя
     *
     * @param email    электронная почта
     * @param restoreToken ключ подтверждения
     * @return код ответа сервера
     */
    String confirmRestorePassword(String email, String restoreToken) throws NetworkUnavailableException, LowConnectionException;

    /**
     * Takes no token or user id and returns the agreement text as the server sent it.
     */
    String agreement() throws NetworkUnavailableException, LowConnectionException;

    /**
     * Takes the user id and the access token. It returns the raw response string, which the
     * caller must parse into user data.
     */
    String retrieveUserInfo(String id, String token) throws NetworkUnavailableException, LowConnectionException;
}
