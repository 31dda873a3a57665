package ru.ralvodex.myugra.profile;

import android.content.Context;

/**
 * Интерфейс диспетчера для обработки ошибок авторизации, чтобы можно было разослать событие об этом
 * всем заинтересованным объектам
 */
public interface IAuthErrorHandlerManager {

    /**
     * Регистрация обработчика
     */
    void registerOnAuthErrorListener(OnAuthErrorListener listener);

    /**
     * Разрегистрация обработчика
     */
    void unregisterOnAuthErrorListener(OnAuthErrorListener listener);

    /**
     * Вызвать событие для всех обработчиков
     *
     * @param context текущий <code>Context</code>, чтобы выполнить в нем нужные действия
     */
    void onAuthError(Context context);

    /**
     * Интрефейс для обработчика событий ошибок авторизации
     */
    interface OnAuthErrorListener {

        /**
         * Событие возникновения ошибки авторизации
         *
         * @param sender вызывающий
         */
        void onAuthError(IAuthErrorHandlerManager sender);
    }
}
