/*
 * Contract for fetching the splash image descriptor as raw text, leaving parsing to the caller;
 * connectivity failures are reported through two checked exceptions.
 */
package ru.ralvodex.myugra.splash;

import ru.ralvodex.myugra.network.LowConnectionException;
import ru.ralvodex.myugra.network.NetworkUnavailableException;

public interface ISplashNetworkClient {
    /**
     * Получить дескриптор картинки для сплэш скрина.
     */
    String getSplashImageDescriptor() throws NetworkUnavailableException, LowConnectionException;
}
