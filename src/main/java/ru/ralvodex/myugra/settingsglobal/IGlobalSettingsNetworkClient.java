/*
 * Fetches the raw global-settings response for an access token, signalling connectivity problems
 * through two checked exceptions.
 */
package ru.ralvodex.myugra.settingsglobal;

import ru.ralvodex.myugra.network.LowConnectionException;
import ru.ralvodex.myugra.network.NetworkUnavailableException;

public interface IGlobalSettingsNetworkClient {
    String getGlobalSettings(String accessToken) throws NetworkUnavailableException, LowConnectionException;
}
