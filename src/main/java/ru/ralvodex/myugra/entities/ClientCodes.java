package ru.ralvodex.myugra.entities;

/**
 * Коды ошибок клиентских соединений.
 */
public final class ClientCodes {
    
    /** Все операции над данными успешно завершены. */
    public static final int CODE_OK = 0;
    /** Отсутствует сетевое соединение. Ошибочных операций над данными нет. */
    public static final int CODE_NETWORK_UNAVAILABLE = 1;
    /** Низкое качество сетевого соединения. Результат операций над данными не детерминированный.*/
    public static final int CODE_LOW_CONNECTION = 2;
    /** Ошибка при разборе информации с сервера. */
    public static final int CODE_PARSER_EXCEPTION = 4;
}
