package ru.ralvodex.myugra.profile;

/**
 * Источник токена доступа
 */
public interface IAccessTokenSource {

    /**
     * Получить значение токена доступа пользователя
     */
    String getAccessToken();
}
